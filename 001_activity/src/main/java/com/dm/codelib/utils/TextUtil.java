package com.dm.codelib.utils;

public class TextUtil {

	/** True when s is neither null nor blank. */
	public static boolean notNull(String s) {
		return s != null && s.trim().length() > 0;
	}
}
