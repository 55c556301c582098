// Blobby: six soft blobs drifting over the picture and merging where they meet. rate is
// their speed, depth their radius (in units of the picture's height), time the clock in
// seconds. Drawn on untextured geometry; the sketch blends the picture over it.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_COLOR_SHADER

uniform float rate;
uniform float depth;
uniform float time;
uniform vec2 resolution;

varying vec4 vertColor;

void main() {
  float aspect = resolution.x / resolution.y;
  vec2 p = gl_FragCoord.xy / resolution;
  p.x *= aspect;
  float t = time * rate;
  float field = 0.0;
  for (int i = 0; i < 6; i++) {
    float fi = float(i);
    vec2 centre = vec2(0.5 * aspect, 0.5)
        + vec2(0.4 * aspect * sin(t * (1.0 + 0.31 * fi) + 1.7 * fi),
               0.4 * cos(t * (0.8 + 0.27 * fi) + 2.3 * fi));
    vec2 d = p - centre;
    // 1.0 at a distance of depth from this blob's centre.
    field += depth * depth / max(dot(d, d), 0.0001);
  }
  float inside = smoothstep(0.9, 1.1, field);
  vec3 ground = vec3(0.05, 0.1, 0.3) + 0.3 * vec3(p.y, 0.5 * p.x / aspect, 0.0);
  vec3 blob = mix(vec3(1.0, 0.35, 0.2), vec3(1.0, 0.95, 0.6), clamp((field - 1.0) * 0.5, 0.0, 1.0));
  gl_FragColor = vec4(mix(ground, blob, inside), 1.0) * vertColor;
}
