package com.norlavik.lib.tedpermission;

/**
 * The outcome of a permission check, as the game's script reads it.
 */
public class PermissionResultData {
    public final boolean isGranted;
    public final String[] grantedPermissions;
    public final String[] deniedPermissions;

    public PermissionResultData(boolean isGranted, String[] grantedPermissions, String[] deniedPermissions) {
        this.isGranted = isGranted;
        this.grantedPermissions = grantedPermissions;
        this.deniedPermissions = deniedPermissions;
    }
}
