package rs.lib.mp.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table of a texture atlas, the .bin beside the atlas .png: region names (field 0) and
 * their frames in texture pixels (field 1, four floats per region: x, y, width, height).
 */
public final class MpFbTextureAtlas extends Table {
    public static MpFbTextureAtlas getRootAsMpFbTextureAtlas(ByteBuffer bb) {
        // FlatBuffers data is little-endian. This also changes the byte order of the caller's
        // buffer.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        MpFbTextureAtlas atlas = new MpFbTextureAtlas();
        // The first int at the buffer's position is the root table's offset from that position.
        atlas.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return atlas;
    }

    public int getNameCount() {
        int offset = __offset(4);
        return offset != 0 ? __vector_len(offset) : 0;
    }

    public String getName(int i) {
        int offset = __offset(4);
        // Each vector element is a 4-byte offset to its string.
        return offset != 0 ? __string(__vector(offset) + i * 4) : null;
    }

    public int getFrameCount() {
        int offset = __offset(6);
        return offset != 0 ? __vector_len(offset) : 0;
    }

    public float getFrame(int i) {
        int offset = __offset(6);
        // If the field is absent, every index reads 0 and getFrameCount reads 0.
        return offset != 0 ? bb.getFloat(__vector(offset) + i * 4) : 0f;
    }
}
