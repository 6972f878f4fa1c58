/*
 * These tests build PermissionCheck the way a game's script does and collect every onResult in
 * results. When a permission is missing, check starts TedPermissionActivity. answer() then builds
 * that activity from the started intent, confirms the rationale, checks that only the missing
 * permissions were requested, and feeds the user's answer back. Later assertions read results and
 * the activity's own started activities.
 */
package com.norlavik.lib;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.norlavik.lib.tedpermission.PermissionResultData;
import com.norlavik.lib.tedpermission.PermissionResultListener;
import com.norlavik.lib.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheckTest extends GameHost {
    /**
     * One entry per onResult call; an empty list means nothing has been reported yet.
     */
    private final List<PermissionResultData> results = new ArrayList<PermissionResultData>();
    /**
     * Set by answer so that tests can later check whether it finished and what it started.
     */
    private TedPermissionActivity asking;

    private void check(String... permissions) {
        PermissionCheck check = new PermissionCheck();
        check.Init(new PermissionResultListener() {
            @Override
            public void onResult(PermissionResultData result) {
                results.add(result);
            }
        });
        check.checkPermissions("The camera takes your avatar.", permissions);
    }

    /** The rationale is confirmed, then the user answers the system's request for the missing permissions. */
    private void answer(String[] missing, int answer) {
        // The intent that TedPermission.check started; this is null when every permission was
        // already held.
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        // setup runs onCreate, which shows the rationale dialog, because check always passes a
        // non-empty rationale.
        asking = Robolectric.buildActivity(TedPermissionActivity.class, next).setup().get();
        assertEquals("The camera takes your avatar.", shadowOf(click(AlertDialog.BUTTON_POSITIVE)).getMessage());
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(missing, request.requestedPermissions);
        // One answer per missing permission, paired by index with the missing array.
        asking.onRequestPermissionsResult(request.requestCode, missing, new int[]{answer});
    }

    @Test
    public void heldPermissionsAreGrantedAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        check(CAMERA, RECORD_AUDIO);
        assertTrue(results.get(0).isGranted);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, results.get(0).grantedPermissions);
        // When every permission is held, the result comes back at once and no activity is started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionIsDeniedAfterTheDeniedMessage() {
        // CAMERA is held and RECORD_AUDIO is not, so only RECORD_AUDIO should be asked for.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        check(CAMERA, RECORD_AUDIO);
        answer(new String[]{RECORD_AUDIO}, PackageManager.PERMISSION_DENIED);
        // A refusal with a denied message waits for the user's click, so nothing is reported yet.
        assertTrue(results.isEmpty());

        AlertDialog denied = click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SystemProperty.getNativeText("permission_reject"), shadowOf(denied).getMessage());
        // Started by the permission activity itself, not by the game's activity.
        Intent settings = shadowOf(asking).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.norlavik.lib", settings.getDataString());
        assertFalse(results.get(0).isGranted);
        assertArrayEquals(new String[]{RECORD_AUDIO}, results.get(0).deniedPermissions);
        // The activity finishes after reporting, returning control to the game.
        assertTrue(asking.isFinishing());
    }

    @Test
    public void permissionGrantedAtTheRequestIsGranted() {
        check(CAMERA);
        answer(new String[]{CAMERA}, PackageManager.PERMISSION_GRANTED);
        assertTrue(results.get(0).isGranted);
        assertTrue(asking.isFinishing());
    }
}
