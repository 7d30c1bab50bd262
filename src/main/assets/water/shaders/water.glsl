// Water: the scene behind (unit 0) mirrored about the horizon, stirred by the ripple normals (2),
// the geometric waves (3) and the rain and touch ripples (5, 6), tinted by the water colour, lit
// by the shiner's glint and faded into the fog. Unit 1 is the water mask, 4 the foam.
precision mediump float;
varying vec2 v_uv;
uniform sampler2D tex0, tex1, tex2, tex3, tex4, tex5, tex6;
uniform vec4 resolution, params2, color, fog_params, fog_params2, sun_params, sun_color, ambient;
uniform vec2 time;
void main() {
    // fog_params2.z is the horizon's row
    if (gl_FragCoord.y > fog_params2.z) discard;
#ifndef NO_MASK
    if (texture2D(tex1, v_uv).a < 0.5) discard;
#endif
    vec2 n = texture2D(tex2, v_uv * 4.0 + time).xy + texture2D(tex3, v_uv).xy - 1.0;
#ifdef INTERACTIVE
    n += texture2D(tex5, v_uv).xy + texture2D(tex6, v_uv).xy - 1.0;
#endif
    vec2 p = vec2(gl_FragCoord.x, 2.0 * fog_params2.z - gl_FragCoord.y) / resolution.xy;
    vec3 c = mix(color.rgb, texture2D(tex0, p + n * params2.z * 0.05).rgb * ambient.rgb, params2.y + 0.5);
    float d = length(gl_FragCoord.xy - sun_params.xy) / max(sun_params.z, 1.0);
    c += sun_color.rgb * sun_params.w * max(1.0 - d * 0.25, 0.0);
#ifdef FOAM_GLOBAL
    c = mix(c, texture2D(tex4, v_uv * 8.0).rgb, 0.1);
#endif
    float near = clamp((fog_params2.z - gl_FragCoord.y) / resolution.y * 4.0 + fog_params2.w, 0.0, 1.0);
    gl_FragColor = vec4(mix(fog_params.rgb, c, near), params2.w);
}
