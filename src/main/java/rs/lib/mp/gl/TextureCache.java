/*
 * Shares textures and shader programs by reference count. Acquire returns an existing entry with
 * the same key and raises its count, or creates one with count 1; release lowers the count and
 * deletes the GL object and entry when the last holder lets go. Textures are keyed by path alone,
 * programs by file path plus macro set.
 */
package rs.lib.mp.gl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.gl2.GlStageRenderer;

public final class TextureCache {
    /**
     * Each pair is a cached object and its holder count; Pair is immutable, so counts change by
     * replacing the pair.
     */
    private List<Pair<Texture, Integer>> textures = new ArrayList<>();
    private List<Pair<ShaderProgram, Integer>> programs = new ArrayList<>();

    /**
     * Empties both lists without calling release on the cached objects.
     */
    public final void clear() {
        this.programs.clear();
        this.textures.clear();
    }

    public final ShaderProgram acquireProgram(Context context, GlStageRenderer renderer, String filePath, Set<String> macros) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        Intrinsics.checkNotNullParameter(macros, "macros");
        int n = this.programs.size();

        for(int i = 0; i < n; ++i) {
            ShaderProgram program = this.programs.get(i).getFirst();
            if (Intrinsics.areEqual(program.getFilePath(), filePath) && Intrinsics.areEqual(program.getMacros(), macros)) {
                List<Pair<ShaderProgram, Integer>> list = this.programs;
                list.set(i, list.get(i).copy(list.get(i).getFirst(), this.programs.get(i).getSecond() + 1));
                return this.programs.get(i).getFirst();
            }
        }

        ShaderProgram created = new ShaderProgram(context, renderer, filePath, macros);
        this.programs.add(new Pair<>(created, 1));
        return created;
    }

    /**
     * A hit ignores flags, so later callers get the texture with the flags of its first load.
     */
    public final Texture acquireTexture(Context context, String filePath, int flags) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        int n = this.textures.size();

        for(int i = 0; i < n; ++i) {
            if (Intrinsics.areEqual(this.textures.get(i).getFirst().getPath(), filePath)) {
                List<Pair<Texture, Integer>> list = this.textures;
                list.set(i, list.get(i).copy(list.get(i).getFirst(), this.textures.get(i).getSecond() + 1));
                return this.textures.get(i).getFirst();
            }
        }

        Texture created = new Texture(context, filePath, flags);
        this.textures.add(new Pair<>(created, 1));
        return created;
    }

    /**
     * Matches by file path and macros rather than identity. Returns true only when this call
     * deleted the program; a mere decrement or no match returns false.
     */
    public final boolean releaseProgram(ShaderProgram program) {
        Intrinsics.checkNotNullParameter(program, "program");
        int n = this.programs.size();
        int i = 0;

        while(i < n) {
            Pair<ShaderProgram, Integer> entry = this.programs.get(i);
            if (Intrinsics.areEqual(entry.getFirst().getFilePath(), program.getFilePath()) && Intrinsics.areEqual(entry.getFirst().getMacros(), program.getMacros())) {
                // At count 1 the program is deleted and its entry removed; returning at once keeps
                // the loop from running on with a stale size.
                if (entry.getSecond() == 1) {
                    entry.getFirst().release();
                    this.programs.remove(i);
                    return true;
                }

                this.programs.set(i, this.programs.get(i).copy(this.programs.get(i).getFirst(), this.programs.get(i).getSecond() - 1));
            }

            ++i;
        }

        return false;
    }

    /**
     * Null or unknown textures return false; two acquires of one path need two releases, and only
     * the second returns true.
     */
    public final boolean releaseTexture(Texture texture) {
        if (texture == null) {
            return false;
        } else {
            int n = this.textures.size();
            int i = 0;

            while(i < n) {
                Pair<Texture, Integer> entry = this.textures.get(i);
                if (Intrinsics.areEqual(entry.getFirst().getPath(), texture.getPath())) {
                    if (entry.getSecond() == 1) {
                        entry.getFirst().release();
                        this.textures.remove(i);
                        return true;
                    }

                    this.textures.set(i, this.textures.get(i).copy(this.textures.get(i).getFirst(), this.textures.get(i).getSecond() - 1));
                }

                ++i;
            }

            return false;
        }
    }
}
