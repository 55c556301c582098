// Brightness, contrast and saturation: 1.0 leaves each unchanged; 0.0 gives grey (saturation)
// or flat mid-grey (contrast); negative values invert them.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;

uniform float brightness;
uniform float contrast;
uniform float saturation;

varying vec4 vertColor;
varying vec4 vertTexCoord;

const vec3 lumaWeights = vec3(0.2125, 0.7154, 0.0721);
const vec3 midGrey = vec3(0.5);

void main() {
  vec4 color = texture2D(texture, vertTexCoord.st);
  vec3 grey = vec3(dot(color.rgb, lumaWeights));
  vec3 saturated = mix(grey, color.rgb, saturation);
  vec3 contrasted = mix(midGrey, saturated, contrast);
  gl_FragColor = vec4(clamp(brightness * contrasted, 0.0, 1.0), color.a) * vertColor;
}
