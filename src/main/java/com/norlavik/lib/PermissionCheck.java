/*
 * Asks the user for a set of runtime permissions on behalf of Unity and reports the outcome to one
 * static result listener. Init must first store the listener; otherwise results are only logged.
 * checkPermissions records the requested names, builds a callback that turns the grant or denial
 * into a PermissionResultData, and starts the request dialog on the UI thread.
 */
package com.norlavik.lib;

import android.app.Activity;
import android.util.Log;

import com.norlavik.lib.tedpermission.PermissionListener;
import com.norlavik.lib.tedpermission.PermissionResultData;
import com.norlavik.lib.tedpermission.PermissionResultListener;
import com.norlavik.lib.tedpermission.TedPermission;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class PermissionCheck {
    private static final String TAG = PermissionCheck.class.getSimpleName();
    /**
     * Static, so it is shared by every PermissionCheck instance, and each Init call replaces the
     * listener for all of them.
     */
    public static PermissionResultListener _resultListener;
    /**
     * Read when the callback fires, not when it is built, so a second checkPermissions call on the
     * same instance changes what an earlier pending grant reports.
     */
    public String[] _requestPermissions;

    public void Init(PermissionResultListener result) {
        _resultListener = result;
        Log.i(TAG, "permisssion result listener init!");
    }

    public void checkPermissions(String permissionRationale, String[] permissions) {
        final Activity activity = UnityPlayer.currentActivity;
        _requestPermissions = permissions;

        final PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d(TAG, SystemProperty.getNativeText("permission_granted"));

                if (_resultListener != null) {
                    // A grant reports every requested permission as granted, with an empty denied
                    // array.
                    _resultListener.onResult(new PermissionResultData(true, _requestPermissions, new String[]{}));
                }

            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Log.d(TAG, SystemProperty.getNativeText("permission_denied") + ":" + deniedPermissions.toString());

                if (_resultListener != null) {
                    // A denial reports an empty granted array and lists only the denied
                    // permissions.
                    _resultListener.onResult(new PermissionResultData(false, new String[]{}, deniedPermissions.toArray(new String[deniedPermissions.size()])));
                }

            }
        };

        // permission
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The request is built and checked on the UI thread via runOnUiThread, and the
                // dialog texts come from SystemProperty, so SystemProperty must already be loaded.
                new TedPermission(activity)
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(permissionRationale)
                        .setDeniedMessage(SystemProperty.getNativeText("permission_reject"))
                        .setGotoSettingButtonText(SystemProperty.getNativeText("permission_setting"))
                        .setPermissions(_requestPermissions)
                        .check();
            }
        });
    }
}
