/*
 * Interface in the public API that declares no methods.
 */
package com.evvivo.common.permission;

import com.evvivo.common.annotations.internal.ExportedApi;

@ExportedApi
public interface PermissionManager {
}
