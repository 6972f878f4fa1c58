/*
 * Passes calls from page JavaScript to Unity for the video view: the page gives a method name and
 * a message, and both are forwarded to the configured game object.
 */
package com.norlavik.lib;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/*
* Video View Plugin Interface ---------------------------------------------------------------------
*/
class VideoViewPluginInterface {
    private UHVideoView mPlugin;
    private String mGameObject;

    public VideoViewPluginInterface(UHVideoView plugin, String component) {
        mPlugin = plugin;
        mGameObject = component;
    }

    @JavascriptInterface
    public void call(final String funcName, final String message) {

        Activity activity = UnityPlayer.currentActivity;

        // JavaScript interface calls arrive off the UI thread, so the send is posted there and
        // dropped while the plugin is not initialized.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(mPlugin.IsInitialized()) {
                    UnityPlayer.UnitySendMessage(mGameObject, funcName, message);
                }
            }
        });
    }
}
