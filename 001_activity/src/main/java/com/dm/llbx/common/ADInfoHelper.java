/*
 * Turns a JSON array of apps from the ad server into AppInfo objects and keeps only those whose
 * package the device lacks, in array order. The count can be capped, or left uncapped through the
 * shorter overload.
 */
package com.dm.llbx.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.dm.llbx.info.AppInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ADInfoHelper {

	public static ArrayList<AppInfo> getCanShowAppInfoArray(Context context,
			JSONArray ja) throws JSONException {
		return getCanShowAppInfoArray(context, ja, Integer.MAX_VALUE);
	}

	/** The apps of ja whose package is not installed on the device, at most max of them. */
	public static ArrayList<AppInfo> getCanShowAppInfoArray(Context context,
			JSONArray ja, int max) throws JSONException {
		ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
		PackageManager pm = context.getPackageManager();
		for (int i = 0; i < ja.length() && infos.size() < max; i++) {
			AppInfo info = new AppInfo(ja.getJSONObject(i));
			try {
				// Only a NameNotFoundException adds the app, so found packages fall through
				// unkept; with max 2 and three missing apps, the loop stops after the second is
				// added.
				pm.getPackageInfo(info.getAppPackage(), 0);
			} catch (NameNotFoundException e) {
				infos.add(info);
			}
		}
		return infos;
	}
}
