/*
 * Reads the fragment GLSL from the app assets once, then builds a linked GL program from it and
 * the fixed quad vertex stage, with a #define line for each macro placed ahead of the source. When
 * the macro set changes, the old program is deleted and a new one is built from the same stored
 * source. The uniform location cache is emptied on each build. Every GLES20 call here needs a
 * current GL context on the calling thread, and that includes the constructor.
 */
package rs.lib.mp.gl;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import rs.lib.AppLog;
import rs.lib.mp.gl2.GlStageRenderer;

/**
 * GL program of a quad: a plain vertex stage (position and uv attributes, v_uv to the fragment) and
 * the fragment stage from one GLSL asset, compiled with the macros defined. Its samplers are tex0
 * to tex7.
 */
public final class ShaderProgram {
    private final String filePath;
    private final String source;
    /**
     * The set is copied into its own LinkedHashSet, so the caller's set can change without
     * affecting it, and the #define lines follow the copy's iteration order.
     */
    private Set<String> macros;
    /**
     * GL id of the current program; it is 0 after release().
     */
    private int program;
    /**
     * Uniform locations by name for the current program id. They are filled on first use and
     * emptied by build().
     */
    private final Map<String, Integer> uniforms = new HashMap<>();

    private static final String QUAD_VERTEX = "attribute vec2 position;\nattribute vec2 uv;\nvarying vec2 v_uv;\n"
            + "void main() {\n    v_uv = uv;\n    gl_Position = vec4(position, 0.0, 1.0);\n}\n";

    public ShaderProgram(Context context, GlStageRenderer renderer, String filePath, Set<String> macros) {
        this.filePath = filePath;
        // A missing asset throws IllegalStateException out of the constructor, so no program is
        // made.
        this.source = readAsset(context, filePath);
        this.macros = new LinkedHashSet<>(macros);
        this.program = build();
    }

    private static String readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Shader missing: " + path, e);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public Set<String> getMacros() {
        return macros;
    }

    /**
     * New macros rebuild the program.
     */
    public void setMacros(Set<String> macros) {
        recompile(macros);
    }

    public void recompile(Set<String> macros) {
        // Set.equals ignores order, so the same macros in a different order keep the current
        // program.
        if (macros.equals(this.macros)) return;
        this.macros = new LinkedHashSet<>(macros);
        // The old program is deleted before the new one is built, so program is 0 in between.
        release();
        program = build();
    }

    private int build() {
        int id = GLES20.glCreateProgram();
        int vertex = compile(GLES20.GL_VERTEX_SHADER, QUAD_VERTEX);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, withMacros());
        GLES20.glAttachShader(id, vertex);
        GLES20.glAttachShader(id, fragment);
        // Quads give positions in attribute 0 and texture coordinates in 1
        GLES20.glBindAttribLocation(id, 0, "position");
        GLES20.glBindAttribLocation(id, 1, "uv");
        // Attribute bindings take effect only when the program is linked, so they must come before
        // this call.
        GLES20.glLinkProgram(id);
        // The program keeps the shaders until it is deleted
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is logged with the GL info log, and the id is still returned.
        if (status[0] == 0) {
            AppLog.error("ShaderProgram link failed, " + filePath, GLES20.glGetProgramInfoLog(id));
        }
        // Locations belong to one program id, so locations cached for the old program cannot be
        // used with the new one.
        uniforms.clear();
        // Samplers tex0 to tex7 read texture units 0 to 7
        GLES20.glUseProgram(id);
        // If the source has no texN sampler, its location is -1 and GL ignores the call.
        for (int unit = 0; unit < 8; unit++) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(id, "tex" + unit), unit);
        }
        return id;
    }

    private String withMacros() {
        StringBuilder defines = new StringBuilder();
        // Example: macros A then B give the lines "#define A" and "#define B", each ending in a
        // newline.
        for (String macro : macros) {
            defines.append("#define ").append(macro).append('\n');
        }
        // A #version line must stay first
        int at = source.startsWith("#version") ? source.indexOf('\n') + 1 : 0;
        return source.substring(0, at) + defines + source.substring(at);
    }

    private int compile(int type, String text) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, text);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            // The message shows the shader type as its GL enum number. The shader id is returned
            // even when compiling fails.
            AppLog.error("ShaderProgram " + type + " compile failed, " + filePath, GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    private int location(String name) {
        // Each name is looked up once per program. A name with no active uniform caches -1, which
        // the GL setters ignore.
        Integer location = uniforms.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(program, name);
            uniforms.put(name, location);
        }
        return location;
    }

    public void setUniformFloat(String name, float value) {
        GLES20.glUniform1f(location(name), value);
    }

    public void setUniformInt(String name, int value) {
        GLES20.glUniform1i(location(name), value);
    }

    /**
     * count vectors of values.length / count floats each (1 to 4).
     */
    public void setUniformFloats(String name, float[] values, int count) {
        int location = location(name);
        // Example: 8 values with count 2 give 4 floats each, so glUniform4fv is used; 6 with count
        // 2 give 3, so glUniform3fv. Any quotient other than 1 to 3 goes to the vec4 form, and a
        // count of 0 throws ArithmeticException.
        switch (values.length / count) {
            case 1: GLES20.glUniform1fv(location, count, values, 0); break;
            case 2: GLES20.glUniform2fv(location, count, values, 0); break;
            case 3: GLES20.glUniform3fv(location, count, values, 0); break;
            default: GLES20.glUniform4fv(location, count, values, 0); break;
        }
    }

    /**
     * values are read as count vec2s, whatever their length.
     */
    public void setUniformVec2(String name, float[] values, int count) {
        GLES20.glUniform2fv(location(name), count, values, 0);
    }

    /**
     * count matrices of 2x2, 3x3 or 4x4, told by values.length / count.
     */
    public void setUniformMatrix(String name, float[] values, int count) {
        int location = location(name);
        // Example: 32 values with count 2 give 16, so two 4x4 matrices are sent; 9 per matrix
        // means 3x3. Transpose is false, so values are read column by column.
        switch (values.length / count) {
            case 4: GLES20.glUniformMatrix2fv(location, count, false, values, 0); break;
            case 9: GLES20.glUniformMatrix3fv(location, count, false, values, 0); break;
            default: GLES20.glUniformMatrix4fv(location, count, false, values, 0); break;
        }
    }

    public void release() {
        // GL ignores deleting id 0, so calling release() a second time has no effect.
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
