/*
 * Opens pages by starting an ACTION_VIEW intent for a url. The four center methods differ only in
 * the path appended to DMSDK.SERVER, which is read at each call, so a changed base address takes
 * effect at once.
 */
package com.dm.llbx.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dm.llbx.sdk.DMSDK;

/** Opens pages of the ad server and of apps. */
public class OmAction {

	public static void showGameCenter(Context context) {
		open(context, DMSDK.SERVER + "gamecenter");
	}

	public static void showAppCenter(Context context) {
		open(context, DMSDK.SERVER + "appcenter");
	}

	public static void showReadCenter(Context context) {
		open(context, DMSDK.SERVER + "readcenter");
	}

	public static void showShopCenter(Context context) {
		open(context, DMSDK.SERVER + "shopcenter");
	}

	static void open(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
