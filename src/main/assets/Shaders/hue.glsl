// Hue: turns every colour's hue by the angle hue (radians, 0 to TWO_PI), keeping its luma,
// by rotating the chroma plane (I, Q) of the YIQ colour space.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;

uniform float hue;

varying vec4 vertColor;
varying vec4 vertTexCoord;

// Column by column: the weights of R, G, B (then Y, I, Q) in each output.
const mat3 rgbToYiq = mat3(0.299, 0.596, 0.211,
                           0.587, -0.274, -0.523,
                           0.114, -0.322, 0.312);
const mat3 yiqToRgb = mat3(1.0, 1.0, 1.0,
                           0.956, -0.272, -1.106,
                           0.621, -0.647, 1.703);

void main() {
  vec4 color = texture2D(texture, vertTexCoord.st);
  vec3 yiq = rgbToYiq * color.rgb;
  float c = cos(hue);
  float s = sin(hue);
  yiq.yz = vec2(yiq.y * c - yiq.z * s, yiq.y * s + yiq.z * c);
  gl_FragColor = vec4(clamp(yiqToRgb * yiq, 0.0, 1.0), color.a) * vertColor;
}
