/*
 * Init builds the view on the UI thread and Destroy tears it down there, so calls from the game's
 * thread take effect only once the posted work runs. The static instance ties every object's
 * IsInitialized to the view made last.
 */
package com.norlavik.lib;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * Single web view overlay on top of the Unity activity. The page's JavaScript reaches the Unity
 * GameObject through the script interface "Unity" while the view is shown.
 */
public class UHWebView {
    /**
     * Shared by every UHWebView, so IsInitialized on any object reports whether some view is live.
     */
    private static UHWebView instance = null;

    private WebView webView;

    public boolean IsInitialized() {
        return instance != null;
    }

    public void Init(final String gameObject, final String url) {
        final Activity activity = UnityPlayer.currentActivity;
        final UHWebView view = this;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance = view;

                webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(new WebViewPluginInterface(view, gameObject), "Unity");
                activity.addContentView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                webView.loadUrl(url);
            }
        });
    }

    public void Destroy() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second Destroy, or one whose work runs before Init's, finds no view and only
                // clears instance.
                if (webView != null) {
                    ((FrameLayout) webView.getParent()).removeView(webView);
                    webView.destroy();
                    webView = null;
                }

                instance = null;
            }
        });
    }
}
