package com.evvivo.common.annotations.internal;

/**
 * Marks fields and methods that native code reads, writes or calls by name, so they must keep
 * their names and signatures.
 */
public @interface NativeAccessible {
}
