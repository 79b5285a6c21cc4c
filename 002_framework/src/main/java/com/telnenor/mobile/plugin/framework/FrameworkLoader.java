/*
 * Extracts native libraries from a plugin archive. It opens the file as a zip, walks its entries
 * and streams each one whose name ends in .so into a single flat folder, which is created first if
 * missing.
 */
package com.telnenor.mobile.plugin.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FrameworkLoader {

    /** Writes each .so entry of the plugin (a zip) into libDir under its own file name. */
    public static void UnZipAndCopySo(String pluginPath, String libDir) throws Exception {
        File dir = new File(libDir);
        dir.mkdirs();
        try (ZipFile zip = new ZipFile(pluginPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // The check is case-sensitive, so an entry ending in .SO is skipped.
                if (!name.endsWith(".so")) continue;
                try (InputStream in = zip.getInputStream(entry);
                     FileOutputStream out = new FileOutputStream(new File(dir, new File(name).getName()))) {
                    byte[] buffer = new byte[10240];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
