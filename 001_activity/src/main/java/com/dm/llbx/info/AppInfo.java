/*
 * Wraps one JSON object from the ad server and reads each field on demand with optString. Every
 * getter therefore returns a string, and nothing is parsed or checked when the object is built.
 */
package com.dm.llbx.info;

import org.json.JSONObject;

/** One app of the ad server's lists; a missing key reads as "". */
public class AppInfo {
	private JSONObject job;

	/**
	 * The object is held by reference, not copied, so later changes to it show through the
	 * getters.
	 */
	public AppInfo(JSONObject job) {
		this.job = job;
	}

	public String getAppId() {
		return job.optString("appId");
	}

	public String getAppName() {
		return job.optString("appName");
	}

	public String getAppPackage() {
		return job.optString("appPackage");
	}

	public String getAppCategory() {
		return job.optString("appCategory");
	}

	public String getAppSize() {
		return job.optString("appSize");
	}

	public String getAppMs() {
		return job.optString("appMs");
	}

	public String getAppIconUrl() {
		return job.optString("appIconUrl");
	}

	public String getAppPicUrl() {
		return job.optString("appPicUrl");
	}

	public String getShowType() {
		return job.optString("showType");
	}

	public String getPhotos() {
		return job.optString("photos");
	}

	public String getAppUrl() {
		return job.optString("appUrl");
	}
}
