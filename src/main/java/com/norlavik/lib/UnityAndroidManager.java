/*
 * Hosts the Unity player as the app's activity and offers public methods for the Xigncode client,
 * dialogs, toasts, a launcher shortcut, storage and network state. onCreate stores the instance in
 * a static field, caches the asset manager and storage paths, then loads SystemProperty. Static
 * helpers such as showToast depend on that static field. The Xigncode methods need a set order:
 * setXignCode must succeed first, because it sets the enabled flag that every later Xigncode
 * method checks; only then can a server seed be stored and cookies read. Lifecycle callbacks
 * forward pause, resume and destroy to the video view, NetworkReceiver and the Xigncode client,
 * and permission and activity results go to NPAccountForUnity.
 */
package com.norlavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.io.File;
import java.util.HashMap;

import kr.co.nexon.npaccount.NPAccountForUnity;

public class UnityAndroidManager extends UnityPlayerActivity implements XigncodeClientSystem.Callback
{
	private static final String TAG = UnityAndroidManager.class.getSimpleName();
    private static final boolean _DEBUG = false;
	/**
	 * Static so that static methods such as showToast can reach the running activity; it is null
	 * until onCreate runs, so those methods must not be called before then.
	 */
	private static Activity mActivity = null;

    private AssetManager mAssetManager = null;
    public AssetManager getAssetManager(){ return mAssetManager; }

	private String mApkFilePath;
	private String mSysFilePath;
	private String mExternalDir;
	private File mFilesDir;
	private boolean mExternalAvailable = false;

    private boolean mEnableXignCode = false;
    private String mXignCodeServerSeed;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		mActivity = this;

        mAssetManager = getAssets();

        initialize();

        SystemProperty.LoadProperty(this);
	}

	/**
	 * Caches the APK path and internal storage directories; any exception is rethrown unchecked,
	 * so a failure here aborts onCreate.
	 */
	private void initialize(){

		try	{
			mApkFilePath = getPackageResourcePath();

			mSysFilePath = getFilesDir().getAbsolutePath();
			// getFileStreamPath only builds a path inside the app's private files directory, so
			// the parent of the placeholder name is that directory whether or not the file exists.
			mFilesDir = getFileStreamPath("aaa").getParentFile();

			String state = android.os.Environment.getExternalStorageState();
			mExternalAvailable = Environment.MEDIA_MOUNTED.equals(state);
			// When external storage is not mounted, mExternalDir stays null.
			if (mExternalAvailable)	{
                // The path is built by hand from the storage root and package name and ends with a
                // slash, so a file name can be appended directly.
                mExternalDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+getPackageName()+"/files/";
            }

		}
		catch (Exception e) { throw new RuntimeException(e); }
	}

    // initialize XigncodeClient
    public boolean setXignCode(String licenseCode) {
        boolean ret = false;

        XigncodeClient xclient = XigncodeClient.getInstance();
        if (xclient == null) {
            Log.e(TAG, "XigncodeClient is null");
        } else {
            // A nonzero ix means failure; mEnableXignCode then stays false, so all later Xigncode
            // calls in this class do nothing.
            int ix = xclient.initialize(this, licenseCode, "", this);
            if (ix != 0) { // not success
                Log.e(TAG, "XigncodeClient is fail to initialize: " + ix);

                String errCode = "InitFail"; // special error message
                OnHackDetected(ix, errCode);
            } else {
                Log.i(TAG, "XigncodeClient is succeed to initialize");
                mEnableXignCode = true;

                // ret will be true means initialize is succeed
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Ignored unless setXignCode has already succeeded, so calling it earlier leaves the seed
     * unset and getXignCodeCookie keeps returning null.
     */
    public void setXignCodeServerSeed(String seed) {
        if (mEnableXignCode) {
            mXignCodeServerSeed = seed;
            Log.i(TAG, "setXignCodeServerSeed: " + mXignCodeServerSeed);
        }
    }

    /**
     * Returns null when the client is disabled, missing, or no nonempty seed has been stored;
     * otherwise asks the client for a cookie built from the stored seed.
     */
    public String getXignCodeCookie(){
        String ret = null;

        if (mEnableXignCode) {
            XigncodeClient xclient = XigncodeClient.getInstance();
            if (xclient == null || mXignCodeServerSeed == null || mXignCodeServerSeed.length() == 0)
                return ret;

            ret = xclient.getCookie2(mXignCodeServerSeed);
            Log.i(TAG, "getXignCodeCookie: " + mXignCodeServerSeed + ", getCookie2: " + ret);
        }

        return ret;
    }

    // set pause/resume of xigncodeclient. you must call at pause/resume event of activity
    private void setXignCodePause(boolean pause) {
        if (mEnableXignCode) {
            XigncodeClient xclient = XigncodeClient.getInstance();
            if (xclient == null) {
                Log.e(TAG, "XigncodeClient is null");
            } else if (pause == true) {
                xclient.onPause();
            } else {
                xclient.onResume();
            }
        }
    }

    // you can detect unusual app state you want
    @Override
    public void OnHackDetected(int ix, String errMsg) {
        // Reports that arrive before a successful setXignCode are only logged and are not passed
        // to Unity.
        if (mEnableXignCode == false) {
            Log.e(TAG,"did not initialized xigncode from client app");
            return;
        }

        // detail error code is in hex decimal format
        final String msg = String.format("%08X", ix) + "," + errMsg;
        Log.i(TAG, "onHackDetected: " + msg);

        // The message is posted on the UI thread through the static activity; the receiving Unity
        // game object must be named AndroidManager and have an OnHackDetected method that takes
        // the string.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("AndroidManager","OnHackDetected", msg);
            }
        });
    }

	// cleanup xigncode. you must call at destroy event of activity
    private void cleanupXignCode(){
        // Called from onDestroy; skipped when the client was never enabled.
        if (mEnableXignCode) {
            XigncodeClient xclient = XigncodeClient.getInstance();
            if (xclient == null) {
                Log.e(TAG, "XigncodeClient is null");
            } else {
                xclient.cleanup();
            }
        }
    }

	// adds custom user info
	public void setXignCodeUserInfo(String userInfo) {
        // userInfo is passed on only after a successful setXignCode; earlier calls are dropped
        // without a log entry.
        if (mEnableXignCode) {
            XigncodeClient xclient = XigncodeClient.getInstance();
            if (xclient == null) {
                Log.e(TAG, "XigncodeClient is null");
            } else {
                xclient.setUserInfo(userInfo);
            }
        }
    }

    // must implement for XigncodeClientSystem.Callback
    @Override
    public void OnLog(String s) {
        if (mEnableXignCode == false)
            return;
    }

    // must implement for XigncodeClientSystem.Callback
    @Override
    public int SendPacket(byte[] bytes){
        // Both branches return 0, so no packet is sent from this callback.
        if (mEnableXignCode == false)
            return 0;

        return 0;
    }
    
 	public void setStringValues(HashMap<String, String> _stringValues) {
		SystemProperty.setStringValues(_stringValues);
	}
	
	public void clearNativeText() {
		SystemProperty.clearNativeText();
	}
	
	public void setNativeText(String key, String text){
		SystemProperty.setNativeText(key, text);
	}
	public boolean isExistShortcutIcon()
	{
		// The flag lives in the private preferences file pref; any nonempty value counts as an
		// existing shortcut.
		SharedPreferences pref = getSharedPreferences("pref",Activity.MODE_PRIVATE);
		String shortcuts = pref.getString("shortcut", "");
		
		if( !shortcuts.isEmpty()  )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void createShortcutIcon( boolean isForce )
	{
		SharedPreferences pref = getSharedPreferences("pref",Activity.MODE_PRIVATE);
		String shortcuts = pref.getString("shortcut", "");
		
		// A shortcut is broadcast only when none has been recorded and isForce is true.
		if( shortcuts.isEmpty() && isForce )
		{
			String appName = UHUtil.getAppDisplayName(this);
			//Icon 적용.
			BitmapDrawable bim = (BitmapDrawable) UHUtil.getAppDisplayIcon(this);
			
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The shortcut relaunches this same activity class in a new or reset task.
			shortcutIntent.setClassName(this, getClass().getName());
			shortcutIntent.addFlags( (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) );
	
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bim.getBitmap() );
			// duplicate set to false asks the launcher not to add a second copy.
			intent.putExtra("duplicate", false);
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	
			sendBroadcast(intent);
		}
		// The flag is written on every call, even when nothing was broadcast, so after a first
		// call with isForce false, later calls never create a shortcut.
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("shortcut", "exist");
		editor.commit();
	}

	/**
	 * Returns the free bytes on the data partition as available blocks times block size, e.g. 1000
	 * blocks of 4096 bytes gives 4,096,000.
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
        long blockSize; long availableBlocks;
        // The long getters exist from API 18; older devices use the int versions, and the product
        // is still computed as a long.
        if( android.os.Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }else{
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
		return availableBlocks * blockSize;
	}

    public static boolean isEnableNaverCafe() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

	/**
	 * Can be called from any thread because it posts to the UI thread of the static activity;
	 * duration goes straight to Toast.makeText and the toast is centered.
	 */
	public static void showToast( final String text, final int duration ) {
        mActivity.runOnUiThread(
        new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(mActivity, text, duration);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
		});
	}

    private void killProcess(){
        int mypid = android.os.Process.myPid();
        android.os.Process.killProcess(mypid);
        this.finish();
    }

	//프로세스 재시작.
	public void restart() {
        mActivity.runOnUiThread(
        new Runnable() {
				@Override
				public void run() {
                    // The launch intent points to the app's launcher activity; NEW_TASK with
                    // CLEAR_TOP starts it at the top of a task.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // launch first; killing the process ends this thread
                    startActivity(intent);
                    killProcess();
				}
		});
	}

	//인터넷 상태 체크
	public boolean isNetworkConnected(){
		return NetworkReceiver.Instance().isCurrentNetworkConnected();
	}
	
	public boolean isWifiConnected(){
		return NetworkReceiver.Instance().isCurrentWifiConnected();
	}
	
	public boolean isGsmConnected(){
		return NetworkReceiver.Instance().isCurrentGsmConnected();
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back is consumed only while a video view instance exists, and then it pauses the video;
		// every other key and action falls through to the Unity activity.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keycode) {
			case KeyEvent.KEYCODE_BACK:
				if(UHVideoView.Instance() != null) { //video play
					UHVideoView.Instance().PauseEvent();
					return true;
				}
				break;
			}
		}
		return super.onKeyDown(keycode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requesterCode, String[] permissions, int[] grantResults){
		// Every permission result is handed to NPAccountForUnity, whatever the request code.
		NPAccountForUnity.getInstance(this).onRequestPermissionsResult(this, requesterCode, permissions, grantResults);
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		// The video view, NetworkReceiver and Xigncode client are paused before super.onPause, and
		// onResume mirrors this before super.onResume.
		if(UHVideoView.Instance() != null)
			UHVideoView.Instance().onPause();

		NetworkReceiver.Instance().onPause();

        setXignCodePause(true);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		if(UHVideoView.Instance() != null)
			UHVideoView.Instance().onResume();

		NetworkReceiver.Instance().onResume();

        setXignCodePause(false);

		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Here super runs first, then the video view, NetworkReceiver and Xigncode client are
		// released.
		super.onDestroy();

		if(UHVideoView.Instance() != null)
			UHVideoView.Instance().onDestroy();

		NetworkReceiver.Instance().onDestroy();

        cleanupXignCode();
	}

	// callback when activity launch other activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every activity result is also forwarded to NPAccountForUnity, whatever the request code.
		NPAccountForUnity.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The show methods below call this directly, not through the activity's managed dialogs,
		// so each call builds and shows a new dialog and replaces the stored reference; an unknown
		// id returns null.
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_WAITING_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("Processing...");
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// It cannot be cancelled, so only hideWaitingProgress closes it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		case DIALOG_SYSTEM_MESSAGE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mDialogTitle);
			builder.setMessage(mDialogMsg);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Pressing the button finishes the activity, so a system message always ends
					// this screen.
					finish();
				}
			});
			mAlertDialog = builder.create();
			mAlertDialog.setCancelable(false);
			mAlertDialog.show();
			dialog = mAlertDialog;
			break;
		}
		return dialog;
	}

	public void showWaitingProgress() {
		// Can be called from any thread; the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCreateDialog(DIALOG_WAITING_PROGRESS);
			}
		});
	}

	public void hideWaitingProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the most recently created progress dialog is dismissed; the null check
				// covers a call made before any show.
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
			}
		});
	}

	public void showSystemMessage(final String title, final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Title and message are kept in fields because onCreateDialog reads them instead
				// of taking them as parameters.
				mDialogTitle = title;
				mDialogMsg = msg;
				onCreateDialog(DIALOG_SYSTEM_MESSAGE);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

    private String mDialogTitle;
    private String mDialogMsg;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;

    /**
     * Ids passed to onCreateDialog to choose which dialog to build.
     */
    private static final int DIALOG_WAITING_PROGRESS = 1;
	private static final int DIALOG_SYSTEM_MESSAGE = 2;

}
