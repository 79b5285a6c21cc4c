package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import com.dm.llbx.common.App;
import com.dm.llbx.sdk.DMSDK;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Loads the find page JSON, the device info as the query, and hands the body to the handler as
 * message 1; a failed load hands on null.
 */
public class GetFindMainInfoThread implements Runnable {
	private Handler handler;
	private Map<String, String> maps;

	public GetFindMainInfoThread(Handler handler, Map<String, String> maps,
			Context context) {
		this.handler = handler;
		this.maps = maps;
	}

	@Override
	public void run() {
		String json = null;
		try {
			StringBuilder url = new StringBuilder(DMSDK.SERVER + "find?");
			for (Map.Entry<String, String> entry : maps.entrySet()) {
				url.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"))
						.append('&');
			}
			json = new String(App.httpGet(url.toString()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.obtainMessage(1, json).sendToTarget();
	}
}
