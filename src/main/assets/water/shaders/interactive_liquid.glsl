// Liquid ripples: unit 0 holds height and velocity (red, green, around 0.5); each cell is pulled
// toward its neighbours' mean and damped. A touch from touch.xy to touch.zw, and with RAIN random
// drops as dense as params0.w, push the surface down.
precision mediump float;
varying vec2 v_uv;
uniform sampler2D tex0;
uniform vec4 params0, touch, dt;
uniform int is_init;
void main() {
    if (is_init == 1) {
        gl_FragColor = vec4(0.5, 0.5, 0.0, 1.0);
        return;
    }
    vec2 e = 1.0 / params0.xy;
    vec2 s = texture2D(tex0, v_uv).rg - 0.5;
    float mean = (texture2D(tex0, v_uv + vec2(e.x, 0.0)).r + texture2D(tex0, v_uv - vec2(e.x, 0.0)).r
        + texture2D(tex0, v_uv + vec2(0.0, e.y)).r + texture2D(tex0, v_uv - vec2(0.0, e.y)).r) * 0.25 - 0.5;
    s.y = (s.y + (mean - s.x) * dt.x) * dt.z;
    s.x += s.y * dt.x;
    if (touch.x >= 0.0) {
        vec2 b = touch.zw - touch.xy;
        float t = clamp(dot(v_uv - touch.xy, b) / max(dot(b, b), 1e-6), 0.0, 1.0);
        s.x -= 0.3 * max(1.0 - length(v_uv - touch.xy - b * t) * params0.x * 0.25, 0.0);
    }
#ifdef RAIN
    if (fract(sin(dot(floor(v_uv * params0.xy), vec2(12.9898, 78.233)) + params0.z) * 43758.5453) < params0.w * 0.001) s.x -= 0.2;
#endif
    gl_FragColor = vec4(s + 0.5, 0.0, 1.0);
}
