/*
 * Reads one FlatBuffers table of seven string fields straight from a shared ByteBuffer, decoding
 * each string only when its getter is called. An instance is a cursor that init or reset points at
 * a table position, so one object can be reused for many entries. Each getter looks up its field's
 * vtable slot and reads from there.
 */
package app.dorbevio;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class Info extends Table {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

    }

    public Info init(int i, ByteBuffer byteBuffer) {
        reset(i, byteBuffer);
        return this;
    }

    public void reset(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public String getIcon() {
        // __offset returns 0 when the field was not written, which is mapped to null; otherwise
        // the table-relative offset plus bb_pos locates the string reference.
        int offset = __offset(4);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getLocale() {
        int offset = __offset(6);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getCode() {
        String __string = __string(__offset(8) + this.bb_pos);
        return __string;
    }

    public String getUrl() {
        int offset = __offset(10);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getColor() {
        int offset = __offset(12);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getTitle() {
        int offset = __offset(14);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getSubtitle() {
        int offset = __offset(16);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }
}
