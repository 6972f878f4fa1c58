/*
 * TedPermissionActivity reads its pending check from TedPermission.current in onCreate, so
 * TedPermission.check must set that static before it starts this activity. From there it goes
 * either straight to the system's request or through a rationale dialog whose single button leads
 * to the request. The system's answer comes back to onRequestPermissionsResult, which collects the
 * refused permissions. Each branch ends with one listener call and finish, though on the denied
 * dialog that happens only once a button is clicked.
 */
package com.norlavik.lib.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.norlavik.lib.SystemProperty;

import java.util.ArrayList;

/**
 * Shows TedPermission's rationale, asks the system for the missing permissions, and on a refusal
 * shows the denied message with a button to this app's settings. The account SDK owns the game
 * activity's permission results, so the answer comes back here.
 */
public class TedPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Handed to the system with the request; the result handler below takes the answer without
     * branching on it.
     */
    private static final int REQUEST_PERMISSIONS = 10;

    private TedPermission request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once and kept, because the static can be replaced by a later check while this
        // activity is still open.
        request = TedPermission.current;

        // A null or empty rationale skips the dialog and asks the system at once.
        if (request.rationaleMessage == null || request.rationaleMessage.isEmpty()) {
            requestMissingPermissions();
            return;
        }

        // Not cancelable, so back can't dismiss it; the only way on is the confirm button,
        // labelled with the native text "permission_confirm".
        new AlertDialog.Builder(this)
                .setMessage(request.rationaleMessage)
                .setCancelable(false)
                .setPositiveButton(SystemProperty.getNativeText("permission_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestMissingPermissions();
                    }
                })
                .show();
    }

    private void requestMissingPermissions() {
        // Asks only for the permissions that check found missing, not for every permission the
        // caller listed.
        ActivityCompat.requestPermissions(this, request.missingPermissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final ArrayList<String> denied = new ArrayList<String>();
        // The two arrays pair by index: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED,
        // DENIED] leave denied as [RECORD_AUDIO].
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }

        if (denied.isEmpty()) {
            request.listener.onPermissionGranted();
            finish();
        } else if (request.deniedMessage == null || request.deniedMessage.isEmpty()) {
            reportDenied(denied);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(request.deniedMessage)
                    .setCancelable(false)
                    .setPositiveButton(request.gotoSettingButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's page in the system settings, addressed by
                            // "package:" followed by the package name.
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                            // Reported right away with the refused list from the request, without
                            // waiting for the user to come back from settings.
                            reportDenied(denied);
                        }
                    })
                    .setNegativeButton(SystemProperty.getNativeText("permission_close"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reportDenied(denied);
                        }
                    })
                    .show();
        }
    }

    /**
     * The one ending for every refusal: the listener hears the list, then the activity closes.
     */
    private void reportDenied(ArrayList<String> denied) {
        request.listener.onPermissionDenied(denied);
        finish();
    }
}
