/*
 * These tests drive GcmIntentService the way the device does. receive() broadcasts a GCM intent,
 * lets the receiver start the wakeful service, and then runs that service on the intent it was
 * given. onTop fakes the system's task list, so the service sees either the game's activity or
 * some other activity on top. The tests read what reached the game from the "Unity" log through
 * GameHost.unity, and what reached the notification bar from the NotificationManager shadow.
 */
package com.norlavik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

public class GcmIntentServiceTest extends GameHost {

    /** Puts the given activity of this app on top, as the system's task list tells it. */
    private void onTop(Class<?> top) {
        // A single task is enough, because the service is only expected to look at the top
        // activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, top);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    private static Bundle push(String message, String meta) {
        Bundle extras = new Bundle();
        extras.putString("message", message);
        // A null meta leaves the extra out entirely, so the service sees no "meta" key rather than
        // an empty one.
        if (meta != null) extras.putString("meta", meta);
        return extras;
    }

    /** GCM delivers the message; the receiver starts the service, which handles it. */
    private void receive(Bundle extras) {
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        // The broadcast is addressed by action alone; idling lets it be delivered, so the receiver
        // has called startWakefulService before the started service is read.
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // handleIntent runs the service's intent handling on this thread, so its effects can be
        // checked right after.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static JSONObject sentToGame() throws Exception {
        // unity() idles and returns every "Unity" line so far, and get(0) takes the first; a test
        // that calls this twice has to clear the log in between.
        String sent = unity().get(0);
        assertTrue(sent.startsWith("NPAccount.OnReceiveNotification: "));
        // Keeps the text after the first space: "NPAccount.OnReceiveNotification: {...}" gives the
        // JSON, since the prefix has no other space.
        return new JSONObject(sent.substring(sent.indexOf(' ') + 1));
    }

    @Test
    public void pushReachesTheGameOnTopAndTheNotificationBarOtherwise() throws Exception {
        onTop(UnityAndroidManager.class);
        receive(push("Gift arrived", "{\"gift\":3}"));
        JSONObject json = sentToGame();
        assertEquals("Gift arrived", json.getString("message"));
        // A meta that holds JSON text arrives as a nested object, not as a string.
        assertEquals(3, json.getJSONObject("meta").getInt("gift"));
        // The wake lock taken by startWakefulService has to be released once the service is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        onTop(Activity.class);
        receive(push("Come back", null));
        Notification shown = notifications().get(0);
        assertEquals("Norlavik", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityAndroidManager.class.getName(), opens.getComponent().getClassName());
        // Still one line: the second push went to the notification bar and not to the game.
        assertEquals(1, unity().size());
    }

    @Test
    public void localPushTakesMetaAsTextOrNone() throws Exception {
        onTop(UnityAndroidManager.class);
        // onLocalPush is called directly, with no broadcast and no service involved.
        GcmIntentService.onLocalPush(activity, push("Energy full", "plain"));
        // A meta that isn't JSON is passed on as plain text.
        assertEquals("plain", sentToGame().getString("meta"));
        ShadowLog.clear();
        GcmIntentService.onLocalPush(activity, push("Energy full", null));
        // A missing meta reaches the game as an empty string.
        assertEquals("", sentToGame().getString("meta"));

        onTop(Activity.class);
        GcmIntentService.onLocalPush(activity, push("Energy full", null));
        assertEquals(1, notifications().size());
    }

    @Test
    public void messageFromGoogleIsOnlyLogged() {
        onTop(UnityAndroidManager.class);
        Bundle extras = push("sync", null);
        // These extras mark the message as coming from Google's own side, so the service is
        // expected to log it and pass it nowhere.
        extras.putString("CMD", "RST_FULL");
        extras.putString("from", "google.com/iid");
        receive(extras);
        assertTrue(unity().isEmpty());
        assertTrue(notifications().isEmpty());
    }
}
