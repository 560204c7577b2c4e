/*
 * Generic pair with public mutable fields, reachable from native code.
 */
package com.evvivo.common.util;

import com.evvivo.common.annotations.internal.ExportedApi;
import com.evvivo.common.annotations.internal.NativeAccessible;

@ExportedApi
@NativeAccessible
public class Vector2<T> {
    public T x;
    public T y;
}
