package kr.co.nexon.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Nexon account (sign-in) SDK: it signs nobody in and only logs the activity
 * results that it is handed.
 */
public class NPAccountForUnity {
    private static final String TAG = "NPAccount";
    private static NPAccountForUnity instance;

    public static NPAccountForUnity getInstance(Activity activity) {
        if (instance == null) instance = new NPAccountForUnity();
        return instance;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
