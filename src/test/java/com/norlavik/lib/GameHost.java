package com.norlavik.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the game's activity before each test and ends it after, as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    protected ActivityController<UnityAndroidManager> controller;
    protected UnityAndroidManager activity;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(UnityAndroidManager.class).setup();
        activity = controller.get();
    }

    @After
    public void endGame() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user clicks a button of the dialog on top. */
    static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /** What reached the game's objects, as "object.method: message". */
    static List<String> unity() {
        idle();
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
        return sent;
    }
}
