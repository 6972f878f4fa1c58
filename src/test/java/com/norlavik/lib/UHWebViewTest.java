/*
 * Tests UHWebView against the game's Unity messaging under Robolectric, using the activity that
 * GameHost provides. Init is expected to add a JavaScript-enabled WebView to the activity's
 * content view and load the given URL. Script calls through the "Unity" interface reach the game
 * only until Destroy runs.
 */
package com.norlavik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import java.util.Arrays;

public class UHWebViewTest extends GameHost {

    @Test
    public void pageScriptReachesTheGameWhileShown() {
        UHWebView web = new UHWebView();
        web.Init("Board", "http://localhost/notice.html");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The page is taken as the content view's last child, so Init must have added its WebView
        // after everything else there.
        WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals("http://localhost/notice.html", shadowOf(page).getLastLoadedUrl());

        WebViewPluginInterface unity = (WebViewPluginInterface) shadowOf(page).getJavascriptInterface("Unity");
        unity.call("opened");
        web.Destroy();
        unity.call("late");
        // Only "opened" arrives, in UnitySendMessage's "object.method: message" form, so the call
        // made after Destroy is dropped.
        assertEquals(Arrays.asList("Board.CallFromJS: opened"), unity());
        assertNull(page.getParent());
    }
}
