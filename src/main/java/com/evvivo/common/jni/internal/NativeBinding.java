package com.evvivo.common.jni.internal;

/**
 * A Java object with a native counterpart whose address it keeps.
 */
public interface NativeBinding {
    void createNative();

    void destroyNative();

    long getNativePtr();
}
