/*
 * Reads one FlatBuffers table of four string fields from a shared ByteBuffer; init or reset moves
 * the same object onto another table.
 */
package app.dorbevio;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class Label extends Table {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

    }

    public Label init(int i, ByteBuffer byteBuffer) {
        reset(i, byteBuffer);
        return this;
    }

    public void reset(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public String getKind() {
        // Vtable slots 4, 6, 8 and 10 map to the table's first four fields in order, and each
        // string is decoded when its getter is called.
        String __string = __string(__offset(4) + this.bb_pos);
        return __string;
    }

    public String getUnit() {
        String __string = __string(__offset(6) + this.bb_pos);
        return __string;
    }

    public String getValue() {
        String __string = __string(__offset(8) + this.bb_pos);
        return __string;
    }

    public String getName() {
        String __string = __string(__offset(10) + this.bb_pos);
        return __string;
    }
}
