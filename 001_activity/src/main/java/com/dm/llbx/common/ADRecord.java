/*
 * Builds show and click reports as GET requests to the ad server and sends them on the shared pool
 * without waiting, so a caller on the main thread does not block. The server's answer is read and
 * dropped.
 */
package com.dm.llbx.common;

import android.content.Context;
import android.util.Log;

import com.dm.llbx.info.AppInfo;
import com.dm.llbx.sdk.DMSDK;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

/** Reports shown and clicked apps to the ad server. */
public class ADRecord {

	public static void appShow(Context context,
			ArrayList<ArrayList<AppInfo>> infos, int from) {
		StringBuilder ids = new StringBuilder();
		for (ArrayList<AppInfo> list : infos) {
			if (list == null) {
				continue;
			}
			for (AppInfo info : list) {
				// Ids join with commas across the lists in their order, so lists [g1, g2], null
				// and [a1] give "g1,g2,a1". A null list is skipped, and nothing is sent when no id
				// was found.
				ids.append(ids.length() > 0 ? "," : "").append(info.getAppId());
			}
		}
		if (ids.length() > 0) {
			send("show", ids.toString(), from);
		}
	}

	public static void appClick(Context context, AppInfo info, int from) {
		send("click", info.getAppId(), from);
	}

	private static void send(String path, String ids, int from) {
		final String url = DMSDK.SERVER + path + "?from=" + from + "&ids="
				+ URLEncoder.encode(ids);
		ThreadPoolUtil.doThread(new Runnable() {

			@Override
			public void run() {
				try {
					App.httpGet(url);
				} catch (Exception e) {
					// The answer is not used; a failed report is only logged.
					Log.w("ADRecord", "report failed: " + e);
				}
			}
		});
	}
}
