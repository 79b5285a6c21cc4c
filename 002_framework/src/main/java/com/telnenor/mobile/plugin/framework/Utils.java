package com.telnenor.mobile.plugin.framework;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Utils {

    /** True when the hex MD5 of the file's bytes equals md5, in any case. */
    public static boolean checkPluginMD5(String md5, File file) {
        if (TextUtils.isEmpty(md5)) return false;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[10240];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }

    /** The parts of a plugin file name NAME_VERSION.EXT: "ad_2.apk" gives {"ad", "2"}. */
    public static String[] getPluginDesc(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return (dot > 0 ? fileName.substring(0, dot) : fileName).split("_");
    }
}
