/*
 * Caches the device's installed packages and launcher activities in static fields, then answers
 * lookups against those caches. The lookups cover this app's own label and icon, whether a package
 * name is installed, and whether a launcher activity with a given label exists, which can also be
 * launched. checkIntalledPackage(Context) fills the caches and must run before the String-taking
 * checks and openAvailablePackage, which read the lists directly. The label and icon getters run
 * it themselves while the launcher list is still null.
 */
package com.norlavik.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.util.List;

public class UHUtil {
	private final static String TAG = UHUtil.class.getSimpleName();
	
	public static PackageManager mPackageManager;
	public static List<PackageInfo> mAllPackageInfo;
	public static List<ResolveInfo> mPossiblePackageInfo;
	public static String mMockDeviceID;
	public static AssetManager mAssetManager;
	
	/**
	 * Each call replaces both lists, so an app installed after the first call is seen only after
	 * this runs again; launcher activities are those that resolve a MAIN intent with the LAUNCHER
	 * category.
	 */
	public static void checkIntalledPackage(Context context) {
		mPackageManager = context.getPackageManager();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// get a list of installed apps.
		mAllPackageInfo = mPackageManager.getInstalledPackages(0);
		mPossiblePackageInfo = mPackageManager.queryIntentActivities(mainIntent, 0);
	}
	
	public static ApplicationInfo getApplicationInfo(Context context) {
		return context.getApplicationInfo();
	}
	
	/**
	 * Takes the first launcher activity that belongs to this context's package and returns its
	 * application label. Returns null when the app has no launcher activity or when the lookup
	 * throws.
	 */
	public static String getAppDisplayName(Context context) {
		try {
			if (mPossiblePackageInfo == null) checkIntalledPackage(context);
			for (int i = 0; i < mPossiblePackageInfo.size(); ++i) {
				if (context.getPackageName().equals(mPossiblePackageInfo.get(i).activityInfo.applicationInfo.packageName)) {
					return (String)mPossiblePackageInfo.get(i).activityInfo.applicationInfo.loadLabel(mPackageManager);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getAppDisplayName, but returns the application icon, or null.
	 */
	public static Drawable getAppDisplayIcon(Context context) {
		try {
			if (mPossiblePackageInfo == null) checkIntalledPackage(context);
			for (int i = 0; i < mPossiblePackageInfo.size(); ++i) {
				if (context.getPackageName().equals(mPossiblePackageInfo.get(i).activityInfo.applicationInfo.packageName)) {
					return mPossiblePackageInfo.get(i).activityInfo.applicationInfo.loadIcon(mPackageManager);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}
	
	/**
	 * Needs an exact package name, e.g. "com.example.app", and checks it against every installed
	 * package, not only launchable ones.
	 */
	public static boolean checkIntalledPackage(String name) {
		boolean ret = false;
		
		for (int i = 0; i < mAllPackageInfo.size(); ++i) {
			PackageInfo p = mAllPackageInfo.get(i);			
			String appName = p.packageName;
			
			if (name.equals(appName)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Compares against each launcher activity's visible label, not its package name, so the
	 * argument must equal that label text exactly.
	 */
	public static boolean checkAvailablePackage(String name) {
		boolean ret = false;
		
		for (int i = 0; i < mPossiblePackageInfo.size(); ++i) {
			ResolveInfo ri = mPossiblePackageInfo.get(i);
			String appName = ri.activityInfo.loadLabel(mPackageManager).toString();
			
			if (name.equals(appName)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Starts the first launcher activity whose label equals name as a new task, and returns
	 * whether one matched; false means nothing was started.
	 */
	public static boolean openAvailablePackage(Context context, String name) {
		boolean ret = false;
		
		for (int i = 0; i < mPossiblePackageInfo.size(); ++i) {
			ResolveInfo ri = mPossiblePackageInfo.get(i);
			String appName = ri.activityInfo.loadLabel(mPackageManager).toString();
			
			if (name.equals(appName)) {
				ret = true;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
				context.startActivity(intent);
				break;
			}
		}
		
		return ret;
	}
}
