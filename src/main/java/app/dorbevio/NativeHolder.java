/*
 * Wraps a NativeObject in a holder that sets it once in the constructor and exposes it only
 * through a getter.
 */
package app.dorbevio;

import app.android.core.jni.objects.NativeObject;

public final class NativeHolder {
    private final NativeObject nativeObject;
    public NativeHolder(NativeObject nativeObject) {
        this.nativeObject = nativeObject;
    }

    public final NativeObject getNativeObject() {
        return this.nativeObject;
    }
}
