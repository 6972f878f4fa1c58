package com.norlavik.lib.tedpermission;

import java.util.ArrayList;

/**
 * Told by TedPermission whether the user holds every permission asked for.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
