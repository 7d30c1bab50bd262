// Ripple normals from the heights of unit 1 (red), packed into 0..1.
precision mediump float;
varying vec2 v_uv;
uniform sampler2D tex1;
uniform vec2 resolution;
void main() {
    vec2 e = 1.0 / resolution;
    float dx = texture2D(tex1, v_uv + vec2(e.x, 0.0)).r - texture2D(tex1, v_uv - vec2(e.x, 0.0)).r;
    float dy = texture2D(tex1, v_uv + vec2(0.0, e.y)).r - texture2D(tex1, v_uv - vec2(0.0, e.y)).r;
    gl_FragColor = vec4(normalize(vec3(-dx, -dy, 0.2)) * 0.5 + 0.5, 1.0);
}
