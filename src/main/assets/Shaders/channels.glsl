// Channels: each colour channel is read at its own place in the picture, its texture
// coordinate scaled by <c>mult and shifted by <c>bias, so the channels slide apart.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;

uniform vec2 rbias;
uniform vec2 gbias;
uniform vec2 bbias;
uniform vec2 rmult;
uniform vec2 gmult;
uniform vec2 bmult;

varying vec4 vertColor;
varying vec4 vertTexCoord;

void main() {
  vec2 st = vertTexCoord.st;
  float r = texture2D(texture, st * rmult + rbias).r;
  float g = texture2D(texture, st * gmult + gbias).g;
  float b = texture2D(texture, st * bmult + bbias).b;
  float a = texture2D(texture, st).a;
  gl_FragColor = vec4(r, g, b, a) * vertColor;
}
