/*
 * Tests the UnityAndroidManager activity that GameHost starts and controls, watching its effects
 * through Robolectric shadows of broadcasts, dialogs, toasts, logs, storage and connectivity.
 * Startup must record the activity for Unity, load native texts and register the network receiver,
 * and the lifecycle teardown must unregister that receiver. The other tests cover launcher
 * shortcuts, device and locale facts, restart, network type checks, the anti-cheat client refusing
 * its licence, account SDK forwarding, and dialogs. Several checks read shared shadow state by
 * index or as latest, so they assume no earlier broadcast, log or dialog within the same test.
 */
package com.norlavik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class UnityAndroidManagerTest extends GameHost {

    @Test
    public void startRecordsActivityLoadsTextsAndRegistersNetworkReceiver() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(activity.getAssetManager());
        assertEquals("OK", SystemProperty.getNativeText("notice_ok"));
        // The RSSI change intent serves as a probe: the NetworkReceiver singleton must be among
        // the receivers that would get it.
        Intent rssi = new Intent(WifiManager.RSSI_CHANGED_ACTION);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(rssi).contains(NetworkReceiver.Instance()));

        // Running pause, stop and destroy must unregister the receiver, which leaves no receiver
        // for the probe.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(rssi).isEmpty());
    }

    @Test
    public void shortcutIsBroadcastOnceWhenForced() {
        assertFalse(activity.isExistShortcutIcon());
        activity.createShortcutIcon(true);

        // Index 0 works only because this test has sent no other broadcast before the forced call.
        Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.getAction());
        assertEquals("Norlavik", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        Intent launch = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(UnityAndroidManager.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.isExistShortcutIcon());

        // Once the shortcut is marked as existing, a second forced call sends nothing, so the
        // count stays at 1.
        activity.createShortcutIcon(true);
        assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void unforcedShortcutIsOnlyMarked() {
        // Without force, nothing is broadcast, yet the shortcut still counts as existing.
        activity.createShortcutIcon(false);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(activity.isExistShortcutIcon());
    }

    /**
     * The ko-rKR qualifier sets a Korean language and region, which isEnableNaverCafe and
     * LocaleUtil are expected to report.
     */
    @Test
    @Config(qualifiers = "ko-rKR")
    public void deviceFacts() {
        // The stats give 2000 blocks in total, with 1000 free and 1000 available. The expected
        // 4,096,000 bytes is the 1000 available blocks times the shadow's 4096-byte block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1000, 1000);
        assertEquals(1000L * 4096, UnityAndroidManager.getAvailableInternalMemorySize());
        assertTrue(UnityAndroidManager.isEnableNaverCafe());
        assertEquals("KR", LocaleUtil.getRegion());
        assertEquals("ko", LocaleUtil.getLanguage());
    }

    @Test
    public void toastIsCentred() {
        UnityAndroidManager.showToast("hello", Toast.LENGTH_LONG);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void restartLaunchesTheAppAndEnds() {
        // Restart must start a fresh UnityAndroidManager with CLEAR_TOP and finish the current
        // instance.
        activity.restart();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityAndroidManager.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkChecksFollowTheActiveNetwork() {
        // The default active network is a connected mobile one, so the GSM check holds and the
        // Wi-Fi check fails.
        assertTrue(activity.isNetworkConnected());
        assertTrue(activity.isGsmConnected());
        assertFalse(activity.isWifiConnected());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switching the active network to connected Wi-Fi flips both type checks, which shows they
        // read the active network's type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(activity.isWifiConnected());
        assertFalse(activity.isGsmConnected());

        // With no active network at all, the connection check must report false rather than fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(activity.isNetworkConnected());
    }

    @Test
    public void xignCodeRefusesTheLicenceAndStaysOff() {
        // XigncodeClient.initialize always returns a nonzero code, so setXignCode reports failure.
        // The later calls must then run without error: the cookie stays null and a reported hack
        // sends nothing to the game.
        assertFalse(activity.setXignCode("any licence"));
        activity.setXignCodeServerSeed("seed");
        assertNull(activity.getXignCodeCookie());
        activity.OnHackDetected(1, "hack");
        assertTrue(unity().isEmpty());
    }

    @Test
    public void activityResultsReachTheAccountSdk() {
        // Logs are read by position, so the permission result must be forwarded before the
        // activity result. The null result data must also be passed through without error.
        activity.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
        activity.onActivityResult(3, 0, null);
        assertEquals("onRequestPermissionsResult 7", ShadowLog.getLogsForTag("NPAccount").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("NPAccount").get(1).msg.startsWith("onActivityResult"));
    }

    @Test
    public void dialogsShowAndGo() {
        activity.showWaitingProgress();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        activity.hideWaitingProgress();
        assertFalse(spinner.isShowing());

        activity.showSystemMessage("Maintenance", "Back soon.");
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals("Maintenance", shadowOf(message).getTitle());
        assertEquals("Back soon.", shadowOf(message).getMessage());
        // Pressing the system message's positive button must finish the activity.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
