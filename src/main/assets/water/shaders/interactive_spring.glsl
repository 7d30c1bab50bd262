// Spring ripples: unit 0 holds height and velocity (red, green, around 0.5); each cell springs
// back to rest, damped, and a touch from touch.xy pushes it down.
precision mediump float;
varying vec2 v_uv;
uniform sampler2D tex0;
uniform vec4 params0, touch, dt;
uniform int is_init;
void main() {
    vec2 s = is_init == 1 ? vec2(0.0) : texture2D(tex0, v_uv).rg - 0.5;
    s.y = (s.y - s.x * dt.x) * dt.z;
    s.x += s.y * dt.x;
    if (touch.x >= 0.0) s.x -= 0.3 * max(1.0 - length(v_uv - touch.xy) * params0.x * 0.25, 0.0);
    gl_FragColor = vec4(s + 0.5, 0.0, 1.0);
}
