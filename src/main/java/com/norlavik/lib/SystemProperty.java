/*
 * Loads app strings and flags from Android resources by name, keeps runtime text overrides from
 * Unity, and wraps a private SharedPreferences file. LoadProperty(Context) must run first: it
 * stores the context and resources, which every other method uses. Each resource lookup also saves
 * its value in a fallback map. getNativeText checks the override map first, then that fallback
 * map, then returns "".
 */
package com.norlavik.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SystemProperty {
		
	private static final String TAG = SystemProperty.class.getSimpleName();
	private static final String PREF_NAME = "com.norlavik.lib.UnityAndroidManager";
	
	private static Context _context = null;
	private static Resources _resource;
	
	/**
	 * Filled only by getString during LoadProperty, including keys with no resource, which are
	 * stored as "".
	 */
	private static Map<String, String> _resourceStringValues = new HashMap<String, String>();
	/**
	 * Override texts pushed from outside; they take priority over resource values in
	 * getNativeText.
	 */
	private static Map<String, String> _stringValues = new HashMap<String, String>();
	
	public static boolean _showDebugLog = false;
	public static String _packageName = null;
	public static String _appName = null;
	public static String _facebookId = null;
	public static String _googlePlusId = null;
	public static String _noticeTitle = null;
	public static String _noticeYes = null;
	public static String _noticeNo = null;
	public static String _noticeOk = null;
	public static String _movieFail = null;
	public static String _movieQuit = null;	
	public static String _progress_message = null;
	public static String _retry_message = null;
	public static String _permission_request = null;
	public static String _permission_appQuit = null;
	public static String _permission_setting = null;
	public static String _permission_close = null;
	public static String _permission_confirm = null;
	public static String _permission_granted = null;
	public static String _permission_denied = null;
	public static String _permission_reject = null;
	
	public static void LoadProperty(Context context) {
		_context = context;
		_resource = context.getResources();

		
		LoadProperty();
	}
	
	/**
	 * Clears both maps, so any overrides set before a reload are lost and must be pushed again.
	 */
	public static void LoadProperty() {
		_packageName = _context.getPackageName();

		_stringValues.clear();
		_resourceStringValues.clear();
		
		// Falls back to the package name when there is no app_name string, unlike the other keys,
		// which fall back to "".
		_appName = getString("app_name", _context.getPackageName());
		_facebookId = getString("app_id");
		_googlePlusId = getString("gplus_app_id");
		
		_noticeTitle = getString("notice_title");
		_noticeYes = getString("notice_yes");
		_noticeNo = getString("notice_no");
		_noticeOk = getString("notice_ok");
		_movieFail = getString("movie_fail");
		_movieQuit = getString("movie_quit");
		_progress_message = getString("progress_message");
		
		_retry_message = getString("retry_message");
		
		_permission_request = getString("permission_request");
		_permission_appQuit = getString("permission_appQuit");
		
		_permission_setting	= getString("permission_setting");
		_permission_close = getString("permission_close");		
		_permission_confirm	= getString("permission_confirm");
		
		_permission_granted	= getString("permission_granted");
		_permission_denied	= getString("permission_denied");
		_permission_reject	= getString("permission_reject");
		
		_showDebugLog = getBoolean("printDebugLog", false);
		
		printDebugLog();
	}

	// Native 에서 사용하는 Text를 변경 할 경우
	public static void clearNativeText() {
		_stringValues.clear();
	}
	
	/**
	 * The first value set for a key wins; later calls with the same key are ignored until
	 * clearNativeText or setStringValues clears the map.
	 */
	public static void setNativeText(String key , String value) {
		if(_stringValues.containsKey(key))
			return; 

        _stringValues.put(key, value);
	}

	/**
	 * If a key is in neither map, the result is "". If the key is found only among the resource
	 * values, the method logs an error and returns that resource value.
	 */
	public static String getNativeText(String key) {
		
		String value = "";
		
		if (_stringValues.containsKey(key)) {
			value = _stringValues.get(key);
		}
		else {
			if (_resourceStringValues.containsKey(key)) {
				Log.e(TAG, "does not have native text key: " + key);
				value = _resourceStringValues.get(key);
			}
		}
		
		return value;
	}
	
	/**
	 * Replaces all overrides with the given entries, unlike setNativeText, which only adds keys
	 * not already present.
	 */
	public static void setStringValues(HashMap<String, String> stringValues) {
		Set<Map.Entry<String, String>> set = stringValues.entrySet();
		Iterator<Map.Entry<String, String>> iter = set.iterator();

		_stringValues.clear();

		while(iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();
			_stringValues.put(entry.getKey(), entry.getValue());
		}
	}
	
	// commit 을 해야 진짜로 반영되는 SharedPreferences 에 즉시반영함 (apply 는 비동기인데 commit 은 동기임)
	public static void setAppPreferences(String key, int value) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();

		prefEditor.putInt(key, value);
		prefEditor.commit();
	}

	public static int getAppPreferences(String key , int defaultValue) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		int out = defaultValue;

		// The default is returned if the read throws, for example a ClassCastException when the
		// key holds a value of another type.
		try {
			out = pref.getInt(key, defaultValue);
		} catch (Exception e) {
		}

		return out;
	}
	
	public static void setAppPreferences(String key, String value) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();

		prefEditor.putString(key, value);
		prefEditor.commit();
	}

	public static String getAppPreferences(String key , String defaultValue) {
		SharedPreferences pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		String out = defaultValue;

		try {
			out = pref.getString(key, defaultValue);
		} catch (Exception e) {
		}

		return out;
	}
	
	/**
	 * A missing resource gives identifier 0, and the key is still recorded with "".
	 */
	private static String getString(String key) {
		
		String value = "";
		
		int id = getResourceId(key, "string");
		if (id != 0) {
			value = _resource.getString(id);
		}
		
		_resourceStringValues.put(key, value);
		return value;
	}

	private static String getString(String key, String def) {
		
		String value = def;
		
		int id = getResourceId(key, "string");
		if (id != 0) {
			value = _resource.getString(id);
		}
		
		_resourceStringValues.put(key, value);
		return value;
	}
	
	/**
	 * Unlike getString, this result is not recorded in any map, so it cannot be read through
	 * getNativeText.
	 */
	private static boolean getBoolean(String key, boolean def) {
		
		boolean value = def;
		
		int id = getResourceId(key, "bool");
		if (id != 0) {
			value = _resource.getBoolean(id);
		}
		else {
			Log.w(TAG, "getBoolean key[" + key + "] is not setup so we decide it to " + def );
			Log.i(TAG, "set [" + key + "] value in AndroidSystemProperty.xml" );
		}
		
		return value;
	}	
	
	private static int getResourceId(String key, String type) {
		return _resource.getIdentifier(key, type, _context.getPackageName());
	}
	
	/**
	 * Prints the loaded values only when the printDebugLog bool resource is true.
	 */
	public static void printDebugLog() {
		if (!_showDebugLog) return;

		Log.i(TAG, "_packageName = " + _packageName);
		Log.i(TAG, "_appName = " + _appName);
		
		Log.i(TAG, "_facebookId = " + _facebookId);
		Log.i(TAG, "_googlePlusId = " + _googlePlusId);
		
		Log.i(TAG, "_noticeTitle = " + _noticeTitle);
		Log.i(TAG, "_noticeYes = " + _noticeYes);
		Log.i(TAG, "_noticeNo = " + _noticeNo);
		Log.i(TAG, "_noticeOk = " + _noticeOk);
		
		Log.i(TAG, "_movieFail = " + _movieFail);
		Log.i(TAG, "_movieQuit = " + _movieQuit);
		Log.i(TAG, "_progress_message = " + _progress_message);
		
		Log.i(TAG, "_retry_message = " + _retry_message);
		
		Log.i(TAG, "_permission_request = " + _permission_request);
		Log.i(TAG, "_permission_appQuit = " + _permission_appQuit);
		Log.i(TAG, "_permission_setting = " + _permission_setting);
		Log.i(TAG, "_permission_close = " + _permission_close);
		Log.i(TAG, "_permission_confirm = " + _permission_confirm);
		Log.i(TAG, "_permission_granted = " + _permission_granted);
		Log.i(TAG, "_permission_denied = " + _permission_denied);
		Log.i(TAG, "_permission_reject = " + _permission_reject);
		
	}
}
