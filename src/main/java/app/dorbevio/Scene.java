/*
 * Reads a FlatBuffers scene table from a little-endian ByteBuffer: string fields, one nested Label
 * at slot 22, a Label vector at slot 24 and a vector of child Scene tables at slot 20, which makes
 * the data a tree. Reading starts at getRootAs, and every accessor computes positions from bb_pos
 * on demand. A Scene is therefore only a view, which init or reset can move onto another table in
 * the same buffer.
 */
package app.dorbevio;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Scene extends Table {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public Scene getRootAs(ByteBuffer _bb) {
            return getRootAsUsing(_bb, new Scene());
        }

        public Scene getRootAsUsing(ByteBuffer _bb, Scene obj) {
            _bb.order(ByteOrder.LITTLE_ENDIAN);
            // The root offset is stored at the buffer position and is relative to it; e.g.
            // position 8 holding 24 starts the table at 32.
            return obj.init(_bb.getInt(_bb.position()) + _bb.position(), _bb);
        }

    }

    public static Scene getRootAs(ByteBuffer _bb) {
        return Companion.getRootAs(_bb);
    }

    public Scene init(int i, ByteBuffer byteBuffer) {
        reset(i, byteBuffer);
        return this;
    }

    public void reset(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public String getUid() {
        int offset = __offset(4);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getType() {
        int offset = __offset(6);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getOwner() {
        int offset = __offset(10);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getTag() {
        int offset = __offset(16);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getNote() {
        int offset = __offset(18);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    /**
     * Default-argument bridge: when bit 0 of the mask is set, no Label was passed, so a new one is
     * made before calling getDetail.
     */
    public static /* synthetic */ Label getDetail$default(Scene scene, Label label, int i, Object obj) {
        if ((i & 1) != 0) {
            label = new Label();
        }
        return scene.getDetail(label);
    }

    public final Label getDetail(Label obj) {
        int offset = __offset(22);
        if (offset == 0) {
            return null;
        }
        // A nested table field stores an offset to that table, so __indirect turns the field's
        // position into the Label's absolute position.
        int __indirect = __indirect(offset + this.bb_pos);
        ByteBuffer byteBuffer = this.bb;
        return obj.init(__indirect, byteBuffer);
    }

    /**
     * Getters are not in slot order: subtitle is slot 12 and description slot 14, and slots go up
     * by two for each field.
     */
    public String getDescription() {
        int offset = __offset(14);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public String getSubtitle() {
        int offset = __offset(12);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public final int getChildCount() {
        int offset = __offset(20);
        if (offset != 0) {
            return __vector_len(offset);
        }
        return 0;
    }

    public final Scene getChild(int i) {
        // Each call gets a new Scene view; lookupChild lets callers reuse one object when walking
        // many children.
        Scene child = lookupChild(new Scene(), i);
        // Null here means the children vector is absent, in which case getChildCount returns 0, so
        // callers can check that first.
        if (child == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        return child;
    }

    public final Scene lookupChild(Scene obj, int i) {
        int offset = __offset(20);
        if (offset == 0) {
            return null;
        }
        // Vector elements are 4-byte offsets; element 2 of a vector starting at v is read at v + 8
        // and followed to its table.
        int __indirect = __indirect(__vector(offset) + (i * 4));
        ByteBuffer byteBuffer = this.bb;
        return obj.init(__indirect, byteBuffer);
    }

    public String getKey() {
        int offset = __offset(8);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }

    public final int getItemCount() {
        int offset = __offset(24);
        if (offset != 0) {
            return __vector_len(offset);
        }
        return 0;
    }

    public final Label getItem(int i) {
        Label item = lookupItem(new Label(), i);
        if (item == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        return item;
    }

    /**
     * Same lookup as lookupChild, but over the Label vector at slot 24.
     */
    public final Label lookupItem(Label obj, int i) {
        int offset = __offset(24);
        if (offset == 0) {
            return null;
        }
        int __indirect = __indirect(__vector(offset) + (i * 4));
        ByteBuffer byteBuffer = this.bb;
        return obj.init(__indirect, byteBuffer);
    }

    public String getTitle() {
        int offset = __offset(26);
        if (offset != 0) {
            return __string(offset + this.bb_pos);
        }
        return null;
    }
}
