package com.norlavik.lib.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks the user for the permissions that the app does not hold yet. The rationale, the system's
 * request and the denied message are shown by TedPermissionActivity, which gets the answer.
 */
public class TedPermission {
    /**
     * The check that TedPermissionActivity is showing. A listener can't travel in an intent.
     */
    static TedPermission current = null;

    private final Context context;
    PermissionListener listener;
    String rationaleMessage;
    String deniedMessage;
    String gotoSettingButtonText;
    private String[] permissions;
    String[] missingPermissions;

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setRationaleMessage(String rationaleMessage) {
        this.rationaleMessage = rationaleMessage;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setGotoSettingButtonText(String gotoSettingButtonText) {
        this.gotoSettingButtonText = gotoSettingButtonText;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Reports granted at once when every permission is held; otherwise asks for the missing ones.
     */
    public void check() {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }

        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }

        missingPermissions = missing.toArray(new String[missing.size()]);
        current = this;
        context.startActivity(new Intent(context, TedPermissionActivity.class));
    }
}
