// ModColor: each channel is taken modulo its own step (modr, modg, modb) and stretched back
// to full range, so smooth shades wrap into bands; a step of 0 leaves its channel unchanged.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;

uniform float modr;
uniform float modg;
uniform float modb;

varying vec4 vertColor;
varying vec4 vertTexCoord;

const float minStep = 1.0 / 255.0;

void main() {
  vec4 color = texture2D(texture, vertTexCoord.st);
  vec3 step3 = vec3(modr, modg, modb);
  vec3 safeStep = max(step3, vec3(minStep));
  vec3 wrapped = mod(color.rgb, safeStep) / safeStep;
  gl_FragColor = vec4(mix(color.rgb, wrapped, step(minStep, step3)), color.a) * vertColor;
}
