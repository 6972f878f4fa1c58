/*
 * The test registers another app with a launcher filter in the package manager shadow. It then
 * checks the UHUtil queries against that app, against this app and against names that match
 * nothing.
 */
package com.norlavik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class UHUtilTest extends GameHost {

    @Test
    public void packageQueriesFindInstalledAndLaunchableApps() throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName other = new ComponentName("com.other.game", "com.other.game.Main");
        pm.addActivityIfNotPresent(other).nonLocalizedLabel = "Other Game";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(other, launcher);

        // Called once with the activity before the one-argument queries below, which are given no
        // context.
        UHUtil.checkIntalledPackage(activity);
        assertEquals("Norlavik", UHUtil.getAppDisplayName(activity));
        assertTrue(UHUtil.getAppDisplayIcon(activity) instanceof BitmapDrawable);
        assertEquals("com.norlavik.lib", UHUtil.getAppPackageName(activity));
        assertEquals("com.norlavik.lib", UHUtil.getApplicationInfo(activity).packageName);
        assertTrue(UHUtil.checkIntalledPackage("com.other.game"));
        assertFalse(UHUtil.checkIntalledPackage("com.no.such"));
        // Available packages are matched by their label: "Other Game" matches, while its package
        // name does not.
        assertTrue(UHUtil.checkAvailablePackage("Other Game"));
        assertFalse(UHUtil.checkAvailablePackage("com.other.game"));

        // Opening by label starts the activity behind the launcher filter; an unknown label
        // returns false and starts nothing.
        assertTrue(UHUtil.openAvailablePackage(activity, "Other Game"));
        assertEquals(other, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
        assertFalse(UHUtil.openAvailablePackage(activity, "Nothing"));
    }
}
