/*
 * Plays one video over the Unity activity, using a MediaPlayer that draws into a SurfaceView
 * inside a black full-screen FrameLayout, and reports progress to a Unity game object through
 * VideoViewPluginInterface.call with event names. Init builds the views on the UI thread;
 * surfaceCreated then calls CreateMediaPlayer, which opens the source chosen by FileLocation and
 * prepares it asynchronously. onPrepared then sizes the view and starts playback. Touches,
 * PauseEvent and lifecycle calls pause and resume through the state field, which gates each
 * transition. Completion, errors and the stop choice in the quit dialog all end in Destroy, which
 * tears down the views and clears the static instance that Init set.
 */
package com.norlavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class UHVideoView implements OnCompletionListener,
OnPreparedListener, OnErrorListener, OnInfoListener, OnTouchListener, Callback {
    private final static String TAG = "UnityMediaPlayer";
    private final static boolean _DEBUG = true;

    /**
     * Set only when Init's UI-thread task runs and cleared by Destroy, so IsInitialized reads
     * false until that task has run and again after teardown.
     */
    private static UHVideoView instance = null;
    public static UHVideoView Instance() { return instance; }
    private VideoViewPluginInterface videoViewPlugin;

    private static FrameLayout layout = null;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private MediaPlayer mediaPlayer = null;

    private String videoURL = "";
    /**
     * Playback position in milliseconds, saved by Pause. A positive value makes onPrepared seek
     * there instead of starting fresh, and Destroy resets it to 0.
     */
    private int currentVideoPosition = 0;
    private FileLocation fileLocation = FileLocation.Asset;
    private ControlMode controlMode = ControlMode.CancelOnInput;

    private AlertDialog alertDialog = null;

    public boolean IsInitialized() {
        return instance != null;
    }

    /**
     * Init indexes values() with the integer it receives, so the order is the contract: 0 is Asset
     * through 5 is Max, and each value field equals its ordinal.
     */
    public enum FileLocation {
        Asset(0),
        Raw(1),
        FileDir(2),
        ExternalDir(3),
        Streaming(4),
        Max(5);

        private int value;
        FileLocation(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    };
    /**
     * Uses the same integer mapping as FileLocation; in this class only CancelOnInput changes
     * behavior, by enabling tap-to-pause in onTouch.
     */
    public enum ControlMode {
        Hidden(0),
        CancelOnInput(1),
        CancelOnComponent(2),
        Minimal(3),
        Define(4),
        Max(5);

        private int value;
        ControlMode(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    };

    /**
     * Mirrors the MediaPlayer lifecycle; onPrepared, onTouch, PauseEvent, Pause and Resume check
     * it so that a callback arriving in the wrong phase does nothing.
     */
    enum MP_STATES {
        MPS_IDLE,
        MPS_PREPARING,
        MPS_PREPARED,
        MPS_STARTED,
        MPS_PAUSED,
        MPS_PLAYBACK_COMPLETED,
        MPS_ERROR,
    };
    private MP_STATES state = MP_STATES.MPS_IDLE;

    /**
     * True when a tap or PauseEvent requested the pause, meaning Pause must also show the quit
     * dialog; lifecycle onPause leaves it unchanged and Resume clears it.
     */
    private boolean needPauseQuestion = false;

    public void Init(final String gameObject, String title, String videoURL, int location, int mode) {
        this.videoURL = videoURL;
        // An index outside 0..5 throws ArrayIndexOutOfBoundsException here, on the caller's
        // thread, before any view is built.
        fileLocation = FileLocation.values()[location];
        controlMode = ControlMode.values()[mode];

        final Activity activity = UnityPlayer.currentActivity;
        final UHVideoView view = this;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance = view;

                layout = new FrameLayout(activity);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                // The layout field is replaced with a new layout on every Init; Destroy only hides
                // the previous one and leaves it attached.
                activity.addContentView(layout, lp);
                layout.setBackgroundColor(Color.BLACK);
                layout.setVisibility(View.VISIBLE);
                layout.setFocusable(true);
                layout.setFocusableInTouchMode(true);

                videoViewPlugin = new VideoViewPluginInterface(view, gameObject);

                surfaceView = new SurfaceView(activity);
                // Media-overlay Z order puts this surface above other SurfaceViews in the same
                // window.
                surfaceView.setZOrderMediaOverlay(true);
                surfaceView.setOnTouchListener(view);
                layout.addView(surfaceView);

                surfaceHolder = surfaceView.getHolder();
                // Playback cannot begin until this callback receives surfaceCreated, because that
                // is what calls CreateMediaPlayer.
                surfaceHolder.addCallback(view);

                state = MP_STATES.MPS_IDLE;
                currentVideoPosition = 0;

                if(_DEBUG) Log.i(TAG, "Init: " + videoURL + ", gameObject: " + gameObject + " ..............");
            }
        });
    }

    private void CreateMediaPlayer() {
        // Without a surface the player has nothing to draw into, so the call does nothing;
        // surfaceCreated stores the holder before calling here.
        if (surfaceHolder != null) {
            // Releasing first means a recreated surface replaces the old player and any open
            // dialog instead of keeping both.
            releaseMediaPlayer();
            releaseAlertDialog();

            //get the Activity from UnityPlayer
            final Activity activity = UnityPlayer.currentActivity;
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested with no listener and handed back in releaseMediaPlayer.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if(_DEBUG) Log.i(TAG, "fileLocation: " + fileLocation + ", videoURL: " + videoURL);
            try {
                switch(fileLocation) {
                    case Asset:
                        // openFd returns a descriptor into the packaged file plus this entry's
                        // offset and length, which is why all three go to setDataSource; the
                        // descriptor is closed once the source is set.
                        AssetFileDescriptor afd = activity.getAssets().openFd(videoURL);
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        break;
                    case Raw:
                        String fileURL = "android.resource://" + activity.getPackageName() + "/raw/" + videoURL;
                        mediaPlayer.setDataSource(activity, Uri.parse(fileURL));
                        break;
                    case Streaming:
                        mediaPlayer.setDataSource(videoURL);
                        break;
                    default:		// FileDir, ExternalDir, ...
                        fileURL = "file://" + videoURL;
                        mediaPlayer.setDataSource(activity, Uri.parse(fileURL));
                        break;
                }

                // Preparation completes later in onPrepared, which acts only while the state set
                // next is still MPS_PREPARING.
                mediaPlayer.prepareAsync();
                state = MP_STATES.MPS_PREPARING;
                if(_DEBUG) Log.i(TAG, "state: " + state);
            } catch (IOException e) {
                // Only IOException and IllegalArgumentException become the error dialog; any other
                // exception from MediaPlayer propagates to the caller.
                showErrorAlertDialog();
            } catch (IllegalArgumentException e) {
                showErrorAlertDialog();
            }
        }	//if (surfaceHolder != null)
    }

    /**
     * The dialog cannot be cancelled, so its single button is the only way out: it reports
     * onMovieError to Unity and then tears the player down.
     */
    private void showErrorAlertDialog() {
        releaseAlertDialog();

        final Activity activity = UnityPlayer.currentActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SystemProperty.getNativeText("notice_title"));
        builder.setMessage(SystemProperty.getNativeText("movie_fail"));
        builder.setPositiveButton(SystemProperty.getNativeText("notice_ok"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                videoViewPlugin.call("onMovieError", videoURL);

                Destroy();
            }
        });

        alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();

        state = MP_STATES.MPS_ERROR;
    }

    /**
     * Replaces the surface view's parameters with fill-parent ones inset by the given margins,
     * posted to the UI thread. Does nothing before Init has created the surface view.
     */
    public void setMargins(final int left, final int top, final int right, final int bottom) {
        if (surfaceView != null) {
            // get the Activity from UnityPlayer
            Activity a = UnityPlayer.currentActivity;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT,
                            Gravity.NO_GRAVITY);
                    lp.setMargins(left, top, right, bottom);

                    if(_DEBUG) Log.i(TAG, "set margins left:" + left + ", top:" + top + ", right:" + right + ", bottom:" + bottom);
                    surfaceView.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Letterboxes the video: if it is wider than the screen ratio it fills the width, otherwise
     * the height. Example: a 1920x1080 video (1.78) on a 1280x800 screen (1.6) gives 1280x720, so
     * the top and bottom margins are (800-720)/2 = 40.
     */
    private void resizeVideoView() {
        if (mediaPlayer != null
                && surfaceView != null)
        {
            // get the Activity from UnityPlayer
            final Activity activity = UnityPlayer.currentActivity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int _videoWidth = mediaPlayer.getVideoWidth();
                    int _videoHeight = mediaPlayer.getVideoHeight();
                    float _videoProportion = (float)_videoWidth / _videoHeight;

                    int _screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
                    int _screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
                    float _screenProportion = (float)_screenWidth / _screenHeight;

                    ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
                    if (_videoProportion > _screenProportion) {
                        lp.width = _screenWidth;
                        lp.height = (int) (_screenWidth / _videoProportion);
                    } else {
                        lp.width = (int) (_screenHeight * _videoProportion);
                        lp.height = _screenHeight;
                    }

                    if(_DEBUG) {
                        Log.i(TAG, "_videoWidth:" + _videoWidth + ", _videoHeight:" + _videoHeight);
                        Log.i(TAG, "_screenWidth:" + _screenWidth + ", _screenHeight:" + _screenHeight);
                        Log.i(TAG, "_videoProportion:" + _videoProportion + ", _screenProportion:" + _screenProportion);
                    }
                    surfaceView.setLayoutParams(lp);

                    int _left = 0;
                    int _right = 0;
                    int _top = 0;
                    int _bottom = 0;
                    if(lp.width < _screenWidth) {
                        int _devide = _screenWidth - lp.width;
                        _left = _right = _devide / 2;
                    }
                    if(lp.height < _screenHeight) {
                        int _devide = _screenHeight - lp.height;
                        _top = _bottom = _devide / 2;
                    }
                    // setMargins posts a further UI-thread task, so the fill-parent parameters
                    // with these margins later replace the width and height set above. The margins
                    // alone then produce the centred size, e.g. 800-40-40 = 720.
                    setMargins(_left, _top, _right, _bottom);
                    surfaceView.requestLayout();
                    layout.requestLayout();
                }    //public void run()
            });
        }
    }

    // 미디어 소스가 준비가 완료되었다는 의미.
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // 이전 상태가 MPS_PREPARING일 때만 처리.
        if (state == MP_STATES.MPS_PREPARING) {
            // A prepare callback that arrives after the player was paused, errored or released
            // finds a different state and is ignored.
            if(_DEBUG) Log.d(TAG, "onPrepared called");
            state = MP_STATES.MPS_PREPARED;

            // 사이즈 체크해서 화면 비율에 맞도록 조정.
            resizeVideoView();

            // 비디오 재생.
            mediaPlayer.start();
            state = MP_STATES.MPS_STARTED;

            // 중단된 지점이 있을 경우, 거기서 시작.
            if (currentVideoPosition > 0) {
                // A positive saved position means the player was rebuilt mid-session, e.g. after
                // the surface was destroyed and recreated, so playback continues there.
                // onMoviePlay is sent only on a fresh start; onInfo reports the resume.
                mediaPlayer.seekTo(currentVideoPosition);
            } else {
                mediaPlayer.seekTo(0);
                videoViewPlugin.call("onMoviePlay", videoURL);
            }
        }
    }

    // 동영상 재생이 종료되었다는 의미.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if(_DEBUG) Log.d(TAG, "onCompletion called");
        state = MP_STATES.MPS_PLAYBACK_COMPLETED;
        // Unity is told the video finished before Destroy clears the saved position and removes
        // the views.
        videoViewPlugin.call("onMovieFinish", videoURL);
        Destroy();
    }

    // 동영상 재생중 에러가 발생하였다는 의미.
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if(_DEBUG) Log.d(TAG, "onError called");
        // A playback error ends the session the same way as completion, except that Unity receives
        // onMovieError.
        state = MP_STATES.MPS_ERROR;
        videoViewPlugin.call("onMovieError", videoURL);
        Destroy();
        // Handled here, so MediaPlayer does not also report completion.
        return true;
    }

    // 동영상 재생중 특정 이벤트가 발생하였다는 의미 (주로 버퍼링 관련).
    // 주로 버퍼링 시작과 끝, 영상정보 로딩 끝 등등.
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The first rendered frame of a player rebuilt at a saved position either repeats the
        // pause and quit dialog, when one was pending, or tells Unity that playback resumed.
        if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if(_DEBUG) Log.d(TAG, "onInfo currentVideoPosition: " + currentVideoPosition);
            if(currentVideoPosition > 0) {
                if(needPauseQuestion) {
                    Pause();
                } else {
                    videoViewPlugin.call("onMovieResume", videoURL);
                }
            }

            return true;
        }

        // Other info codes are left to the default handling by returning false.
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only in CancelOnInput mode does a tap during playback pause the video and ask about
        // quitting; the event is then consumed, otherwise it passes on.
        if (controlMode == ControlMode.CancelOnInput) {        // 사용자 터치일때만.
            if(_DEBUG) Log.d(TAG, "onTouch");
            if (state == MP_STATES.MPS_STARTED) {
                needPauseQuestion = true;
                Pause();
                return true;
            }
        }

        return false;
    }

    /**
     * Same pause-with-question as a tap, but it ignores controlMode and acts only while playing.
     */
    public void PauseEvent() {
        if(_DEBUG) Log.d(TAG, "PauseEvent");

        if (state == MP_STATES.MPS_STARTED) {
            needPauseQuestion = true;
            Pause();
        }
    }

    /**
     * Pauses only a player that is actually playing in MPS_STARTED, saves its position and sends
     * onMoviePause; the quit dialog follows only when needPauseQuestion was set.
     */
    private void Pause() {
        if (mediaPlayer != null
                && mediaPlayer.isPlaying())
        {
            if (state == MP_STATES.MPS_STARTED) {
                if(_DEBUG) Log.d(TAG, "Pause");

                mediaPlayer.pause();
                state = MP_STATES.MPS_PAUSED;
                currentVideoPosition = mediaPlayer.getCurrentPosition();

                videoViewPlugin.call("onMoviePause", videoURL);

                if(needPauseQuestion) {
                    QuitQuestion();
                }
            }
        }    //if (mediaPlayer != null)
    }

    /**
     * Runs only from MPS_PAUSED with a stopped player, then restarts playback and seeks back to
     * the position Pause saved.
     */
    private void Resume() {
        if (mediaPlayer != null
                && !mediaPlayer.isPlaying())
        {
            if (state == MP_STATES.MPS_PAUSED) {
                if(_DEBUG) Log.d(TAG, "Resume");
                needPauseQuestion = false;
                mediaPlayer.start();
                state = MP_STATES.MPS_STARTED;
                mediaPlayer.seekTo(currentVideoPosition);

                videoViewPlugin.call("onMovieResume", videoURL);
            }
        }    //if (mediaPlayer != null)
    }

    /**
     * Leaves needPauseQuestion as it is, so a lifecycle pause shows no dialog unless a question
     * was already pending.
     */
    public void onPause() {
        Pause();
    }

    public void onResume() {
        Resume();
    }

    /**
     * Setting MPS_IDLE first means a prepare callback that arrives before the posted Destroy runs
     * is ignored by onPrepared.
     */
    public void onDestroy() {
        state = MP_STATES.MPS_IDLE;
        Destroy();
    }

    /**
     * Any open dialog is dismissed before the new one is built on the UI thread. The new one
     * cannot be cancelled, so only its two buttons close it.
     */
    private void QuitQuestion() {
        if (alertDialog != null
                && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(SystemProperty.getNativeText("notice_title"));
                builder.setMessage(SystemProperty.getNativeText("movie_quit"));
                // The positive button shows the "notice_no" text and resumes playback; the
                // negative one shows "notice_ok" and stops.
                builder.setPositiveButton(SystemProperty.getNativeText("notice_no"), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        alertDialog = null;

                        Resume();
                    }
                });
                builder.setNegativeButton(SystemProperty.getNativeText("notice_ok"), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Stopping sends onMovieStop, which is separate from the onMovieFinish
                        // sent at natural completion.
                        videoViewPlugin.call("onMovieStop", videoURL);

                        state = MP_STATES.MPS_IDLE;
                        Destroy();
                    }
                });

                alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });
    }

    /**
     * Posted to the UI thread, so it can be called from callbacks or Unity alike. Resetting the
     * saved position to 0 makes a later session start from the beginning.
     */
    public void Destroy() {
        Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentVideoPosition = 0;

                // 자원을 해지함.
                releaseMediaPlayer();
                releaseAlertDialog();

                if (surfaceView != null) {
                    layout.removeView(surfaceView);
                    surfaceView = null;
                }

                // The layout stays attached but hidden and unfocusable.
                if (layout != null) {
                    layout.setFocusable(false);
                    layout.setFocusableInTouchMode(false);
                    layout.setVisibility(View.GONE);
                }

                instance = null;
            }    //public void run()
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if(_DEBUG) Log.d(TAG, "surfaceChanged called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if(_DEBUG) Log.d(TAG, "surfaceCreated called");
        // Every new or recreated surface gets a new player; with a saved position, onPrepared
        // continues from there.
        this.surfaceHolder = surfaceHolder;
        CreateMediaPlayer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if(_DEBUG) Log.d(TAG, "surfaceDestroyed called");
        // The player is released but currentVideoPosition is kept, which lets the next
        // surfaceCreated resume the video.
        this.surfaceHolder = null;

        // 자원을 해지함.
        releaseMediaPlayer();
        releaseAlertDialog();
    }

    private void releaseMediaPlayer() {
        // get the Activity from UnityPlayer
        Activity activity = UnityPlayer.currentActivity;
        if (mediaPlayer != null) {
            // Does nothing when there is no player. Otherwise the state returns to MPS_IDLE and
            // the audio focus taken in CreateMediaPlayer is given back.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            state = MP_STATES.MPS_IDLE;

            // audio 등록 해 놓음 해제.
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }
    }

    private void releaseAlertDialog()
    {
        // A dialog that exists but is not showing keeps its reference; only a visible one is
        // dismissed and cleared.
        if(alertDialog != null
                && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }
}
