package com.dm.llbx.info;

import android.app.Activity;
import android.view.View;

/** One local column of the discovery page: an icon, a title and what a tap does. */
public class ColumnInfo {
	private int iconid;
	private String title;
	private ColumnOnclickListener columnOnclickListener;

	public ColumnInfo(int iconid, String title,
			ColumnOnclickListener columnOnclickListener) {
		this.iconid = iconid;
		this.title = title;
		this.columnOnclickListener = columnOnclickListener;
	}

	public int getIconid() {
		return iconid;
	}

	public String getTitle() {
		return title;
	}

	public ColumnOnclickListener getColumnOnclickListener() {
		return columnOnclickListener;
	}

	public interface ColumnOnclickListener {
		void onclick(View view, Activity activity);
	}
}
