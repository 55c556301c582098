// Pixelate: the picture as pixels.x by pixels.y blocks, each of one colour, read at its centre.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;

uniform vec2 pixels;

varying vec4 vertColor;
varying vec4 vertTexCoord;

void main() {
  // At least one block each way, so a zero count cannot divide by zero.
  vec2 blocks = max(pixels, vec2(1.0));
  vec2 st = (floor(vertTexCoord.st * blocks) + 0.5) / blocks;
  gl_FragColor = texture2D(texture, st) * vertColor;
}
