// Geometric waves: two frames of the wave loop (units 0 and 1) blended at geo_frame_time, moved
// by the wind (offset) and scaled by the low-frequency wave height (params3.z).
precision mediump float;
varying vec2 v_uv;
uniform sampler2D tex0, tex1;
uniform float geo_frame_time;
uniform vec4 params3, offset;
void main() {
    vec2 p = v_uv + offset.zw;
    vec3 w = mix(texture2D(tex0, p).rgb, texture2D(tex1, p).rgb, geo_frame_time);
    gl_FragColor = vec4(0.5 + (w - 0.5) * params3.z, 1.0);
}
