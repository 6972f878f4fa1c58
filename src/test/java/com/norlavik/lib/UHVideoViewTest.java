/*
 * Each test starts UHVideoView the way the game does, with the movie registered in
 * ShadowMediaPlayer as lasting ten seconds. init finds the SurfaceView that Init added and calls
 * surfaceCreated by hand, which starts playback. The tests then touch the view, press back, pause
 * the activity or let the clock run, and read the game's callbacks through unity(). Whether
 * UHVideoView.Instance is kept or cleared shows whether the video is still open.
 */
package com.norlavik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

public class UHVideoViewTest extends GameHost {
    private static final String MOVIE = "http://localhost/intro.mp4";
    private UHVideoView video;
    private SurfaceView surface;

    @Before
    public void registerMovie() {
        // A 10000 ms duration with no preparation delay; any URL not registered here fails to
        // play, which the error test relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Inits the view as the game does and lets the device create its surface. */
    private void init(String url) {
        video = new UHVideoView();
        video.Init("Movie", "Intro", url, UHVideoView.FileLocation.Streaming.getValue(), UHVideoView.ControlMode.CancelOnInput.getValue());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Init is expected to have added a container as the last child of the content view, with
        // the SurfaceView as its first child.
        surface = (SurfaceView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The test has to fire surfaceCreated itself, because Robolectric's fake surface holder
        // never creates a surface on its own.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void videoPlaysToItsEndSizedToTheScreen() {
        init(MOVIE);
        // Read through reflection because the player is private; its shadow is then given a 640 by
        // 320 video size.
        MediaPlayer player = ReflectionHelpers.getField(video, "mediaPlayer");
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 320);
        assertEquals(Arrays.asList("Movie.onMoviePlay: " + MOVIE), unity());
        assertSame(video, UHVideoView.Instance());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // The 2:1 video is fitted to the full width and centered, so a picture 160 pixels tall
        // leaves (height - 160) / 2 above it.
        assertEquals((height - 160) / 2, lp.topMargin);
        assertEquals(0, lp.leftMargin);

        // Running the clock for the full ten seconds lets the player complete, which ends the
        // video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Movie.onMovieFinish: " + MOVIE, unity().get(1));
        assertNull(UHVideoView.Instance());
    }

    @Test
    public void touchPausesAndNoResumes() {
        init(MOVIE);
        unity();
        // A touch is consumed by the view; it pauses the video and opens the question dialog.
        assertTrue(surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals("Stop the video?", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The positive button resumes, as the Pause then Resume lines that follow show.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Movie.onMoviePlay: " + MOVIE, "Movie.onMoviePause: " + MOVIE,
                "Movie.onMovieResume: " + MOVIE), unity());
        assertSame(video, UHVideoView.Instance());
    }

    @Test
    public void backPausesAndOkStops() {
        init(MOVIE);
        unity();
        // While the video is open, back is consumed; the negative button then stops the video.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        click(AlertDialog.BUTTON_NEGATIVE);
        // Index 2, after the Play and Pause lines.
        assertEquals("Movie.onMovieStop: " + MOVIE, unity().get(2));
        assertNull(UHVideoView.Instance());
    }

    @Test
    public void activityPauseAndResumePassOn() {
        init(MOVIE);
        unity();
        // Pausing and resuming the activity pauses and resumes the video as well.
        controller.pause();
        controller.resume();
        assertEquals(Arrays.asList("Movie.onMoviePlay: " + MOVIE, "Movie.onMoviePause: " + MOVIE,
                "Movie.onMovieResume: " + MOVIE), unity());
    }

    @Test
    public void unplayableSourceShowsTheErrorDialog() {
        init("http://localhost/missing.mp4");
        // click returns the dialog it clicked, so its message can still be read after it is
        // dismissed.
        assertEquals("This video can't be played.", message(click(AlertDialog.BUTTON_POSITIVE)));
        assertEquals(Arrays.asList("Movie.onMovieError: http://localhost/missing.mp4"), unity());
        assertNull(UHVideoView.Instance());
    }
}
