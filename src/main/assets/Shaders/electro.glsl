// Electro: glowing rings that spread out from the centre, their outlines shaken into sparks.
// rings is the number of rings from the centre to the shorter edge, complexity how many waves
// shake each ring, time the clock in seconds. Drawn on untextured geometry; the sketch blends
// the picture over it.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_COLOR_SHADER

uniform float rings;
uniform float complexity;
uniform vec2 resolution;
uniform float time;

varying vec4 vertColor;

void main() {
  vec2 p = (gl_FragCoord.xy - 0.5 * resolution) / min(resolution.x, resolution.y);
  float r = length(p);
  float a = atan(p.y, p.x);
  float shake = 0.0;
  for (int i = 1; i <= 3; i++) {
    float fi = float(i);
    // A whole number of waves around the circle keeps the angle's wrap seamless.
    shake += sin(a * floor(complexity / fi) + r * complexity + time * 5.0 * fi) / fi;
  }
  float wave = sin((r + 0.01 * shake) * rings * 6.283185 - time * 6.0);
  float glow = 0.08 / (abs(wave) + 0.08);
  vec3 color = vec3(0.25, 0.45, 1.0) * glow + vec3(pow(glow, 4.0));
  gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0) * vertColor;
}
