// CMYK halftone: the picture printed as dots of cyan, magenta, yellow and black ink, each ink
// on its own grid turned by its screen angle. frequency is the number of dots across the
// picture's width; density scales the ink, from none (blank paper) to full (1.0).
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;
uniform vec2 texOffset;

uniform float density;
uniform float frequency;

varying vec4 vertColor;
varying vec4 vertTexCoord;

// Screen angles: cyan 15, magenta 75, yellow 0, black 45 degrees.
const float angleC = 0.261799;
const float angleM = 1.308997;
const float angleY = 0.0;
const float angleK = 0.785398;

mat2 rotation(float angle) {
  return mat2(cos(angle), sin(angle), -sin(angle), cos(angle));
}

vec4 cmyk(vec3 rgb) {
  float k = 1.0 - max(rgb.r, max(rgb.g, rgb.b));
  vec3 cmy = (1.0 - rgb - k) / max(1.0 - k, 0.001);
  return vec4(cmy, k);
}

// The part of this pixel an ink's dot covers. cells is grid cells per texel; ink picks the
// ink's component of the CMYK colour read at the centre of the pixel's cell.
float inkDot(vec2 texel, float cells, float angle, vec4 ink) {
  vec2 grid = rotation(angle) * texel * cells;
  vec2 centre = floor(grid) + 0.5;
  vec2 centreSt = (rotation(-angle) * centre / cells) * texOffset;
  float amount = dot(cmyk(texture2D(texture, centreSt).rgb), ink) * clamp(density, 0.0, 1.0);
  // A full cell of ink needs a dot reaching the cell's corners (radius sqrt(0.5)).
  float radius = sqrt(amount * 0.5);
  float dist = length(grid - centre);
  return 1.0 - smoothstep(radius - cells, radius + cells, dist);
}

void main() {
  vec2 texel = vertTexCoord.st / texOffset;
  float cells = max(frequency, 1.0) * texOffset.x;
  float c = inkDot(texel, cells, angleC, vec4(1.0, 0.0, 0.0, 0.0));
  float m = inkDot(texel, cells, angleM, vec4(0.0, 1.0, 0.0, 0.0));
  float y = inkDot(texel, cells, angleY, vec4(0.0, 0.0, 1.0, 0.0));
  float k = inkDot(texel, cells, angleK, vec4(0.0, 0.0, 0.0, 1.0));
  vec3 paper = vec3(1.0 - c, 1.0 - m, 1.0 - y) * (1.0 - k);
  gl_FragColor = vec4(paper, texture2D(texture, vertTexCoord.st).a) * vertColor;
}
