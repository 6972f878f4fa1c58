/*
 * Reads the country and language codes from the locale of the activity Unity currently shows, so
 * it needs a live UnityPlayer.currentActivity.
 */
package com.norlavik.lib;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class LocaleUtil {
    public static String getRegion() {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getResources().getConfiguration().locale.getCountry();
    }

    public static String getLanguage() {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getResources().getConfiguration().locale.getLanguage();
    }
}
