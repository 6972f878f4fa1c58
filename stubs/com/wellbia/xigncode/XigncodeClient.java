package com.wellbia.xigncode;

import android.content.Context;

/**
 * Stand-in for the Xigncode anti-cheat SDK's client. It holds no licence, so initialize refuses
 * every licence code with a nonzero result, and the client stays off.
 */
public class XigncodeClient {
    private static final XigncodeClient instance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Context context, String licenseCode, String param, XigncodeClientSystem.Callback callback) {
        return 1; // refused: this stand-in holds no licence
    }

    public String getCookie2(String seed) {
        return null;
    }

    public void setUserInfo(String info) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void cleanup() {
    }
}
