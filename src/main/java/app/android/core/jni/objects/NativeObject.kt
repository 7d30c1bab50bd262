package app.android.core.jni.objects

/**
 * An object that a NativeHolder keeps.
 */
open class NativeObject
