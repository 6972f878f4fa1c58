package com.norlavik.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norlavik.lib.tedpermission.PermissionResultData;
import com.norlavik.lib.tedpermission.PermissionResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The Unity host's part, with Robolectric as the Android host: it starts the game's activity,
 * calls the library as a game's script does, and prints what reached the game. It is no test:
 * run it with mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        ActivityController<UnityAndroidManager> game = Robolectric.buildActivity(UnityAndroidManager.class).create().start().resume();
        UnityAndroidManager activity = game.get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // A video played to its end. The device's part: its media player knows the source, and the
        // screen makes the video's surface.
        String movie = "http://localhost/intro.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(3000, 0));
        new UHVideoView().Init("Movie", "Intro", movie, UHVideoView.FileLocation.Streaming.getValue(), UHVideoView.ControlMode.CancelOnInput.getValue());
        SurfaceView surface = (SurfaceView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // A web page whose script calls the game.
        UHWebView web = new UHWebView();
        web.Init("Board", "http://localhost/notice.html");
        WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
        ((WebViewPluginInterface) shadowOf(page).getJavascriptInterface("Unity")).call("notice closed");
        web.Destroy();

        // A permission check, for a permission that the user granted before.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionCheck permissions = new PermissionCheck();
        permissions.Init(new PermissionResultListener() {
            @Override
            public void onResult(PermissionResultData result) {
                System.out.println("PermissionResultListener.onResult: granted " + result.isGranted + " " + Arrays.toString(result.grantedPermissions));
            }
        });
        permissions.checkPermissions("The camera takes your avatar.", new String[]{Manifest.permission.CAMERA});

        game.pause().stop().destroy();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println(item.msg);
    }
}
