/*
 * Implements PermissionManager; since that interface declares no methods, the class has no body.
 */
package com.evvivo.common.permission.internal;

import com.evvivo.common.permission.PermissionManager;

public class PermissionManagerInternal implements PermissionManager {
}
