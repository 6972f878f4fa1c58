/*
 * Tracks whether Wi-Fi or mobile data is connected and how strong each signal is, for Unity code
 * to poll through one shared instance. The constructor registers the object for Wi-Fi broadcasts
 * on the current Unity activity and as a telephony listener, seeds both connection flags from the
 * active network, and zeroes both strengths. After that, broadcasts update the Wi-Fi fields and
 * the inner listener updates the mobile fields. The getters only read these cached values, while
 * the isCurrent methods query the system again first. onDestroy undoes both registrations and
 * clears the shared instance.
 */
package com.norlavik.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkReceiver";

	// network connection type
	public static final int NETWORK_CONNECTED_NONE = 0;
	public static final int NETWORK_CONNECTED_WIFI = 1;
	public static final int NETWORK_CONNECTED_GSM = 2;
	public static final int NETWORK_STATE_CONNECTED = 5;
	public static final int NETWORK_STATE_CONNECTING = 6;
	public static final int NETWORK_STATE_DISCONNECTED = 7;
	public static final int NETWORK_STATE_DISCONNECTING = 8;
	public static final int NETWORK_STATE_SUSPENDED = 9;
	public static final int NETWORK_STATE_UNKNOWN = 10;

	// wifi state
	public static final int WIFI_STATE_DISABLED = 0;
	public static final int WIFI_STATE_DISABLING = 1;
	public static final int WIFI_STATE_ENABLED = 2;
	public static final int WIFI_STATE_ENABLING = 3;
	public static final int WIFI_STATE_UNKNOWN = 4;

	/**
	 * The number of levels passed to calculateSignalLevel, so Wi-Fi strength falls in 0 to 4; it
	 * is also the fallback mobile level, so mobile strength falls in 0 to 5.
	 */
	private static final int MAX_SIGNAL_LEVEL = 5;
	
	/**
	 * Maps a GSM/CDMA signal in dBm to a level from 0 to
	 * {@link #MAX_SIGNAL_LEVEL}.
	 */
	private static final int[] RSSI_LOOKUP_TABLE = new int[] {
		-113, -107, -103, -101, -91, -51
	};

	/**
	 * Set by every constructor call, not only by Instance(), so constructing another receiver
	 * replaces the shared one.
	 */
	private static NetworkReceiver mSingleton 				= null;
	private int mNetworkConnected 							= NETWORK_CONNECTED_NONE;
	private ConnectivityManager mConnectivityManager 		= null;
	private WifiManager mWifiManager 						= null;
	private TelephonyManager mTelephonyManager 				= null;
	private GsmStateListener mGsmStateListener 				= null;
	private boolean mGsmConnected 							= false;
	private boolean mWifiConnected 							= false;
	private int mGsmSignalStrength 							= 0;
	private int mWifiSignalStrength 						= 0;

	// wifi broadcast filter
	private IntentFilter mNetworkFilter;




	/**
	 * Must run while UnityPlayer.currentActivity is set, because every system service and the
	 * receiver registration go through that activity.
	 */
	public NetworkReceiver() {
		mSingleton = this;

		Activity activity = UnityPlayer.currentActivity;
		mWifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		// set network filter
		mNetworkFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mNetworkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mNetworkFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

		// start listening
		activity.registerReceiver(this, mNetworkFilter);
		mTelephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		mGsmStateListener = new GsmStateListener();
		mTelephonyManager.listen(mGsmStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		// set initial connection state
		initGsmConnected();
		// Both init calls read the same single active network, which has one type, so at most one
		// of the two flags starts true.
		initWifiConnected();

		// set signal strength
		setGsmSignalStrength(0);
		setWifiSignalStrength(0);

	}



	/**
	 * Creates and registers the receiver on first use; after onDestroy clears the field, the next
	 * call registers a fresh one.
	 */
	public static NetworkReceiver Instance() {
		if (mSingleton == null ) {
			new NetworkReceiver();
		}
		return mSingleton;
	}




	public boolean isGsmConnected() {
		return mGsmConnected;
	}
	private void setGsmConnected( boolean connected ) {
		mGsmConnected = connected;
		Log.i(TAG, "setGsmConnected connected: " + mGsmConnected);
	}



	public boolean isWifiConnected() {
		return mWifiConnected;
	}
	private void setWifiConnected( boolean connected ) {
		mWifiConnected = connected;
		Log.i(TAG, "setWifiConnected connected: " + mWifiConnected);
	}




	public int getGsmSignalStrength() {
		return mGsmSignalStrength;
	}
	private void setGsmSignalStrength( int strength ) {
		mGsmSignalStrength = strength;
	}



	public int getWifiSignalStrength() {
		return mWifiSignalStrength;
	}

	private void setWifiSignalStrength( int strength ) {
		mWifiSignalStrength = strength;
	}


	/**
	 * Wi-Fi takes priority when both flags are true. The result is 0 when neither is connected,
	 * and also when a connected link has not yet reported a strength, because the constructor
	 * starts both strengths at 0.
	 */
	public int getSignalStrength() {
		if (isWifiConnected()) {
			return mWifiSignalStrength;

		} else if (isGsmConnected()) {
			return mGsmSignalStrength;

		} else {
			return 0;
		}
	}


	/**
	 * Must be called on the same activity that registered the receiver; clearing the singleton
	 * lets Instance() build a new, registered one later.
	 */
	public void onDestroy() {
		Activity activity = UnityPlayer.currentActivity;
		activity.unregisterReceiver(this);
		mTelephonyManager.listen(mGsmStateListener, PhoneStateListener.LISTEN_NONE);
		mSingleton = null;
	}


	public void onPause() {
	}


	public void onResume() {
	}

	// network change callback
	@Override
	public void onReceive (Context context, Intent intent) {

		// The Wi-Fi state branch reads the current state from WifiManager rather than from the
		// intent extras. Other registered actions, such as NETWORK_STATE_CHANGED_ACTION, match
		// neither branch and leave the fields unchanged.
		String action = intent.getAction();

		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

			int state = mWifiManager.getWifiState();

			// The flag follows the radio state: ENABLED and ENABLING set it true, and every other
			// state sets it false.
			switch (state) {
				case WifiManager.WIFI_STATE_DISABLED:
					setWifiConnected( false );
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					setWifiConnected( false );
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					setWifiConnected( true );
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					setWifiConnected( true );
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
				default:
					setWifiConnected( false );
					break;
			}

		} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
			WifiInfo info = mWifiManager.getConnectionInfo();
			// Maps the RSSI onto 0 to 4 using the level count of 5.
			int wifiSignalStrength = WifiManager.calculateSignalLevel(info.getRssi(), MAX_SIGNAL_LEVEL);
    		setWifiSignalStrength( wifiSignalStrength );


		}// else if
	}



	/**
	 * Uses the cached flags without querying the system; the isCurrent methods below refresh them
	 * first.
	 */
	public boolean isNetworkConnected() {
		return (isGsmConnected() || isWifiConnected());
	}




	public boolean isCurrentNetworkConnected () {
		return (isCurrentGsmConnected() || isCurrentWifiConnected());
	}


	/**
	 * Overwrites the cached Wi-Fi flag as a side effect, so later isWifiConnected calls see the
	 * refreshed value.
	 */
	public boolean isCurrentWifiConnected () {
		initWifiConnected();
		return isWifiConnected();
	}


	public boolean isCurrentGsmConnected () {
		initGsmConnected();
		return isGsmConnected();
	}


	// initialize gsm connection state
	private void initGsmConnected () {

		// Counts as connected only if the active network exists, is available, is mobile, and is
		// CONNECTED or CONNECTING. A null active network, for example in airplane mode, gives
		// false.
		final NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
    	final boolean isConnected = (activeNetwork != null &&
        							 activeNetwork.isAvailable() && 
        						     activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && 
        						     (activeNetwork.getState() == NetworkInfo.State.CONNECTED || 
        						      activeNetwork.getState() == NetworkInfo.State.CONNECTING)
        );

    	if (isConnected) {
    		
    		setGsmConnected(true);
    	} else {
    		
    		setGsmConnected(false);
    	}
	}



	// initialize wifi connection state
	private void initWifiConnected () {

		// Uses the same test as initGsmConnected but requires TYPE_WIFI.
		final NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
    	final boolean isConnected = (activeNetwork != null &&
        							 activeNetwork.isAvailable() && 
        						     activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && 
        						     (activeNetwork.getState() == NetworkInfo.State.CONNECTED || 
        						      activeNetwork.getState() == NetworkInfo.State.CONNECTING)
        );

    	if (isConnected) {

    		setWifiConnected(true);
    	} else {

    		setWifiConnected(false);
    	}
	}


	/**
	 * Drives the mobile connection flag and mobile strength from telephony callbacks registered in
	 * the constructor.
	 */
	private class GsmStateListener extends PhoneStateListener {

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {

			super.onDataConnectionStateChanged(state);

			// CONNECTED and CONNECTING count as connected; DISCONNECTED, SUSPENDED and any other
			// state do not.
			switch (state) 
			{
				case TelephonyManager.DATA_DISCONNECTED:
					setGsmConnected ( false );
					break;
				case TelephonyManager.DATA_CONNECTED:
					setGsmConnected ( true );
					break;
				case TelephonyManager.DATA_CONNECTING:
					setGsmConnected ( true );
					break;
				case TelephonyManager.DATA_SUSPENDED:
					setGsmConnected ( false );
					break;
				default:
					setGsmConnected ( false );
			}// switch
		}




		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			int asu = signalStrength.getGsmSignalStrength();

			// On GSM, asu is converted to dBm as asu*2 - 113; for example asu 10 gives -93. The
			// value 99 is kept as is. Other networks use the CDMA dBm value directly.
			if (signalStrength.isGsm()) {
				if (asu != 99)
					asu = signalStrength.getGsmSignalStrength() * 2 - 113;
				else
					asu = signalStrength.getGsmSignalStrength();
			} else {
				asu = signalStrength.getCdmaDbm();
			}

			// The level is the first table index whose bound is at least the dBm value; for
			// example -93 passes -113, -107, -103 and -101 and stops at -91, giving 4. Values
			// above -51, including the unconverted 99, match no entry and keep the default of 5.
			int lookupSignal = MAX_SIGNAL_LEVEL;
			for (int i = 0; i < RSSI_LOOKUP_TABLE.length; i++) {
				if (asu <= RSSI_LOOKUP_TABLE[i]) {
					lookupSignal = i;
					break;
				}		
			}
			setGsmSignalStrength( lookupSignal );
		}

	}



}
