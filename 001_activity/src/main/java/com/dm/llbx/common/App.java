package com.dm.llbx.common;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class App {

	/** The id of the resource of the given type and name in the app's package. */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}

	/** The device facts sent with requests to the ad server. */
	public static Map<String, String> getUserBaseDeviceInfo(Context context) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("package", context.getPackageName());
		maps.put("model", Build.MODEL);
		maps.put("version", Build.VERSION.RELEASE);
		return maps;
	}

	/** GETs url and returns the body; an answer other than 2xx throws. */
	public static byte[] httpGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[10240];
			int len;
			while ((len = in.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			return baos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
