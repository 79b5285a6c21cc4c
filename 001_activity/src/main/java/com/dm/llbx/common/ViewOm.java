package com.dm.llbx.common;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.dm.llbx.info.AppInfo;

public class ViewOm {

	/** A click on view reports the app's click and opens its page. */
	public static void setBaseView(final Context context, View view,
			final AppInfo info, final int from) {
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ADRecord.appClick(context, info, from);
				OmAction.open(context, info.getAppUrl());
			}
		});
	}
}
