// Edges: the Sobel gradient of the luma, read from the eight neighbours one texel away;
// edges come out bright on black.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;
uniform vec2 texOffset;

varying vec4 vertColor;
varying vec4 vertTexCoord;

const vec3 lumaWeights = vec3(0.299, 0.587, 0.114);

float luma(float dx, float dy) {
  return dot(texture2D(texture, vertTexCoord.st + vec2(dx, dy) * texOffset).rgb, lumaWeights);
}

void main() {
  float tl = luma(-1.0, -1.0);
  float t  = luma( 0.0, -1.0);
  float tr = luma( 1.0, -1.0);
  float l  = luma(-1.0,  0.0);
  float r  = luma( 1.0,  0.0);
  float bl = luma(-1.0,  1.0);
  float b  = luma( 0.0,  1.0);
  float br = luma( 1.0,  1.0);
  float gx = (tr + 2.0 * r + br) - (tl + 2.0 * l + bl);
  float gy = (bl + 2.0 * b + br) - (tl + 2.0 * t + tr);
  float edge = clamp(length(vec2(gx, gy)), 0.0, 1.0);
  float alpha = texture2D(texture, vertTexCoord.st).a;
  gl_FragColor = vec4(vec3(edge), alpha) * vertColor;
}
