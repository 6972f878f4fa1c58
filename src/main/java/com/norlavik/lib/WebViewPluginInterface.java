/*
 * Passes messages from page JavaScript to the CallFromJS method on the configured Unity game
 * object, but only once the web view plugin reports it is initialized.
 */
package com.norlavik.lib;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/*
* Web View Plugin Interface ---------------------------------------------------------------------
* */
class WebViewPluginInterface {
    private UHWebView mPlugin;
    private String mGameObject;

    public WebViewPluginInterface(UHWebView plugin, String component) {
        mPlugin = plugin;
        mGameObject = component;
    }

    @JavascriptInterface
    public void call(final String message) {

        Activity activity = UnityPlayer.currentActivity;

        // call runs on the WebView's bridge thread, so the check and the send are posted to the UI
        // thread of the current Unity activity.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(mPlugin.IsInitialized()) {
                    UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
                }
            }
        });
    }
}
