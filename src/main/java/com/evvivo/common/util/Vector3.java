package com.evvivo.common.util;

import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.annotations.internal.NativeAccessible;

/**
 * Native code creates these with the no-argument constructor and sets the fields; a component it
 * could not compute stays null.
 */
@ExportedApi
@NativeAccessible
public class Vector3<T> {
    public T x;
    public T y;
    public T z;
}
