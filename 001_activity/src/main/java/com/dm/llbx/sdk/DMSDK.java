package com.dm.llbx.sdk;

import com.dm.llbx.info.ColumnInfo;

import java.util.ArrayList;

public class DMSDK {
	/** Base address of the ad server; find, show, click and the center pages lie under it. */
	public static String SERVER = "http://localhost:8080/";

	/** The app's local columns, shown at the top of the discovery page. */
	public static ArrayList<ColumnInfo> ColumnInfos_Find = new ArrayList<ColumnInfo>();
}
