package rs.lib.mp.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table of a texture atlas, the .bin beside the atlas .png.
 */
public final class MpFbTextureAtlas extends Table {
    public static MpFbTextureAtlas getRootAsMpFbTextureAtlas(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        MpFbTextureAtlas atlas = new MpFbTextureAtlas();
        atlas.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return atlas;
    }
}
