package com.norlavik.lib;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that routes each push either to Unity, when the app's launcher activity is on top
 * with the screen on, or to the notification bar otherwise.
 */
public class GcmIntentService extends IntentService {

	public static final String TAG = "GCM Demo";
	public static int NOTIFICATION_BAR_ID = 1;

	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		// Empty extras skip all handling, but the wake lock below is still released.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle

			// Only regular GCM messages are handled; other message types are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// If it's a regular GCM message, do some work.
				if(isFromGoogle(intent)){
					// Messages with a "CMD" key and a "from" value containing "google" are only
					// logged, never shown or forwarded.
					Log.i(TAG, "Messsage from google");
				} else if (isRunningForeground(this)) {
					
					// 사용자가 사용중인 화면에는 별도 팝업메뉴로 표시하도록 유니티에 전달
					UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", convertBundleToJsonString(extras));
				} else {
					// NotificationBar에 메시지표시
					sendNotification(this, extras);
				}
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Entry point for local pushes. It uses the same foreground/background routing as GCM messages
	 * but has no wake lock to release.
	 */
	public static void onLocalPush(Context context, Bundle bundle) {
		if (isRunningForeground(context)) {
			// 사용자가 사용중인 화면에는 별도 팝업메뉴로 표시하도록 유니티에 전달
			UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", convertBundleToJsonString(bundle));
		} else {
			// NotificationBar에 메시지표시
			sendNotification(context, bundle);
		}
	}

	// Put the message into a notification and post it.
	private static void sendNotification(Context ctx ,Bundle bundle) {

		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Post-increment gives each notification its own ID, so a new one does not replace the
		// last. For example, the first call posts ID 1 and the next posts ID 2. The counter is
		// static and restarts at 1 with the process.
		int curNotiID = NOTIFICATION_BAR_ID++;

		Intent intent = new Intent(ctx, UnityAndroidManager.class);

		// The notification ID is also the request code, so each notification gets a distinct
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, curNotiID,
				intent, 0);

		
		String drawableName = "push_noti_icon";
		int resID = ctx.getResources().getIdentifier(drawableName , "drawable" , ctx.getPackageName());
		 
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				ctx).setSmallIcon(resID)
				.setContentTitle(ctx.getResources().getString(ctx.getResources().getIdentifier("app_name", "string", ctx.getPackageName())))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("message"))).setContentText(bundle.getString("message"));

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(curNotiID, mBuilder.build());
	}

	/**
	 * Missing string fields become "", a missing notificationID becomes 0, and missing booleans
	 * become false, so Unity always receives every key.
	 */
	private static String convertBundleToJsonString(Bundle bundle) {
		JSONObject json = new JSONObject();
		String meta = bundle.getString("meta");
		String msgType = bundle.getString("msgType");
		String senderNPSN = bundle.getString("senderNPSN");
		String message = bundle.getString("message");
		int notificationID = bundle.getInt("notificationID");
		boolean repeat = bundle.getBoolean("repeat");
		boolean isLocalPush = bundle.getBoolean("isLocalPush");

		try {
			json.put("msgType", msgType == null ? "" : msgType);
			json.put("senderNPSN", senderNPSN == null ? "" : senderNPSN);
			json.put("message", message == null ? "" : message);
			json.put("notificationID", notificationID);
			json.put("repeat", repeat);
			json.put("isLocalPush", isLocalPush);

			try {
				// 원 Object 형태를 유지한채로 담기 위해서
				JSONObject metaObj = new JSONObject(meta);
				json.put("meta", metaObj);
			} catch (JSONException e) {
				// string 형태라면
				json.put("meta", meta);
			} catch (Exception e) {
				// 기본로직 META값이 없는 경우
				json.put("meta", "");
			}

		} catch (JSONException e) {
			// If a put fails, whatever fields were already added are still returned.
			e.printStackTrace();
		}

		return json.toString();
	}
	
	/**
	 * 화면이 켜져있으면서 내 activity 가 사용중인 activity 인지의 여부
	 */
	private static boolean isRunningForeground(Context context) {

		// Only the launcher activity counts as foreground. Any other activity of this app on top
		// is treated as background and gets a notification.
		return isScreenOn(context) && getMainActivity(context).equals(getTopActivity(context));

	}

	/**
	 * 화면의 on/off 여부를 확인합니다.
	 */
	private static boolean isScreenOn(Context context) {
		PowerManager pm =(PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return (pm.isScreenOn());
	}

	/**
	 * 최상위 윈도우를 가진 앱의 패키지명을 얻겠습니다.
	 */
	private static String getTopActivityPackageName(Context con) {
		// 현재 실행 중인 맨 위 프로세스에 대한 정보를 얻기 위해
		ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
		// 현재 forground 에 나타난 component의 정보
		ComponentName componentInfo = info.topActivity;
		return componentInfo.getPackageName();
	}

	/**
	 * 현재 사용중인 Activity 의 클래스명을 얻겠습니다.
	 */
	private static String getTopActivity(Context con) {
		// 현재 실행 중인 맨 위 프로세스에 대한 정보를 얻기 위해
		ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
		// 현재 forground 에 나타난 component의 정보
		ComponentName componentInfo = info.topActivity;
		return componentInfo.getClassName();
	}

	/**
	 * Application에서 메인으로 실행되는 Activity 클래스명을 얻겠습니다.
	 */
	private static String getMainActivity(Context ctx) {
		String pName = ctx.getPackageName();
		Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pName);
		// Requires the package to declare a launcher activity.
		String className = launchIntent.getComponent().getClassName();
		return className;
	}
	
	/**
	 * Null extras, or a missing "CMD" or "from" key, give false.
	 */
	public static boolean isFromGoogle(Intent intent){
		Bundle extra = intent.getExtras();
	
		return 
			extra != null && 
			extra.containsKey("CMD") && 
			extra.containsKey("from") && 
			extra.getString("from").contains("google");
	}
}
