package com.norlavik.lib.tedpermission;

/**
 * Implemented by the game's script and handed to PermissionCheck.Init.
 */
public interface PermissionResultListener {
    void onResult(PermissionResultData result);
}
