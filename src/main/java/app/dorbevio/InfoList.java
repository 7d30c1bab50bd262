/*
 * Root FlatBuffers table holding a vector of Info tables. It is opened through the Companion entry
 * points and then read with getItemCount and getItem or lookupItem.
 */
package app.dorbevio;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class InfoList extends Table {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public InfoList getRootAs(ByteBuffer _bb) {
            return getRootAsUsing(_bb, new InfoList());
        }

        public InfoList getRootAsUsing(ByteBuffer _bb, InfoList obj) {
            _bb.order(ByteOrder.LITTLE_ENDIAN);
            // The four bytes at the buffer position hold the root table offset, relative to that
            // position; e.g. position 0 holding 12 puts the table at 12. Little-endian order is
            // set first because FlatBuffers stores data that way.
            return obj.init(_bb.getInt(_bb.position()) + _bb.position(), _bb);
        }

    }

    public final int getItemCount() {
        int offset = __offset(10);
        if (offset != 0) {
            return __vector_len(offset);
        }
        return 0;
    }

    public final Info getItem(int i) {
        Info item = lookupItem(new Info(), i);
        if (item == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        return item;
    }

    public final Info lookupItem(Info obj, int i) {
        int offset = __offset(10);
        if (offset == 0) {
            return null;
        }
        // Each vector element is a 4-byte offset, so element i sits 4·i bytes after the vector
        // start and is followed to its table.
        int __indirect = __indirect(__vector(offset) + (i * 4));
        ByteBuffer byteBuffer = this.bb;
        return obj.init(__indirect, byteBuffer);
    }

    public InfoList init(int i, ByteBuffer byteBuffer) {
        reset(i, byteBuffer);
        return this;
    }

    public void reset(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }
}
