package com.dm.codelib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.dm.llbx.common.App;
import com.dm.llbx.thread.ThreadPoolUtil;

public class ImageDownloader {

	public interface OnImageDownload {
		void onDownloadSucc(Bitmap imageBitmap, String imageUrl);
	}

	/**
	 * Downloads and decodes the image on the pool, at most size pixels wide, and hands it to the
	 * listener on the main thread; an empty url or a failed download hands on null.
	 */
	public static void imageDownload(final String url, Context context,
			final OnImageDownload listener, final int size) {
		final Handler handler = new Handler(Looper.getMainLooper());
		ThreadPoolUtil.doThread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					if (TextUtil.notNull(url)) {
						byte[] data = App.httpGet(url);
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					if (bitmap != null && bitmap.getWidth() > size) {
						bitmap = Bitmap.createScaledBitmap(bitmap, size,
								bitmap.getHeight() * size / bitmap.getWidth(), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onDownloadSucc(result, url);
					}
				});
			}
		});
	}
}
