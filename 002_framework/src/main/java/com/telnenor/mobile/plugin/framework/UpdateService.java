/*
 * Downloads plugin files listed in a JSON array and swaps them into an on-disk plugins directory,
 * sending failures to a remote endpoint. The constructor parses the list into UpdatePlugin
 * holders, and update runs the install on a background thread. The install first snapshots the
 * installed files. It then downloads each entry into a tmp directory and checks its MD5, with one
 * retry. It then deletes each matching installed plugin and moves the download in, restoring from
 * the snapshot when a delete or the move fails.
 */
package com.telnenor.mobile.plugin.framework;

import android.text.TextUtils;
import android.util.Log;

import com.telnenor.mobile.sdk.config.system.MMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UpdateService {

    /**
     * Prefix for error reports: reportError appends the URL-encoded message after the msg=
     * parameter.
     */
    public static final String MMSTATE_HOST = "http://report.example/wapebs.4.4?msg=";

    /**
     * Stays null when the constructor gets empty input; the list is created before parsing, so a
     * parse error can leave it empty or partly filled.
     */
    List<UpdatePlugin> plugins;


    /**
     * Expects a top-level JSON array of objects, each with md5, url and name keys; a missing key
     * falls back to optString's default rather than failing.
     */
    public UpdateService(String jsonResult) {
        try {
            if (TextUtils.isEmpty(jsonResult)) return;

            plugins = new ArrayList<UpdateService.UpdatePlugin>();
            JSONArray jsonArray = new JSONArray(jsonResult);
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    UpdatePlugin plugin = new UpdatePlugin();
                    plugin.setMd5(jsonArray.getJSONObject(i).optString("md5"));
                    plugin.setUrl(jsonArray.getJSONObject(i).optString("url"));
                    plugin.setName(jsonArray.getJSONObject(i).optString("name"));
                    plugins.add(plugin);
                }
            }
        } catch (Exception ex) {
            // A parse error is only logged, so entries added before it remain in plugins.
            MMLog.e(ex, "");
        }
    }

    /**
     * Returns at once. The work runs on a new thread, and any exception it throws is dropped, so
     * the caller gets no result or error signal.
     */
    public void update(final File baseDir) throws Exception {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    _update(baseDir);
                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Works under rootDir/mmplugins, using plugins for installed files, snapshot for a backup copy
     * and tmp for staged downloads; the snapshot is what both rollback paths restore from.
     */
    private void _update(File rootDir) throws Exception {

        File tmp = null;
        try {


            File baseDir = new File(rootDir, "mmplugins");
            File pluginsDir = new File(baseDir, "plugins");
            File snapshot = new File(baseDir, "snapshot");
            // The snapshot directory is created if needed and emptied, so it holds only the copy
            // taken below.
            snapshot.mkdir();
            for (File file : snapshot.listFiles()) {
                file.delete();
            }


            // fromFiles is captured before any download and reused later to find installed files
            // by descriptor, even after some of them have been deleted.
            File[] fromFiles = pluginsDir.listFiles();
            for (File f : fromFiles) {
                //copy plugin jar/apk to snapshot dir
                InputStream inStream = new FileInputStream(f);
                FileOutputStream fs = new FileOutputStream(new File(snapshot, f.getName()));
                byte[] buffer = new byte[1024];
                int byteread = 0;
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }

                inStream.close();
                fs.close();
            }


            boolean updateSucceed = true;
            // Downloads are staged in tmp, which is emptied first, so nothing in plugins changes
            // until every entry has passed its MD5 check.
            tmp = new File(baseDir, "tmp");
            tmp.mkdir();
            for (File file : tmp.listFiles()) {
                file.delete();
            }


            if (plugins != null && plugins.size() > 0) {

                for (int i = 0; i < plugins.size(); i++) {
                    UpdatePlugin plugin = plugins.get(i);
                    //request url
                    String url = plugin.getUrl();
                    Log.i("FrameworkPlugin", "begin download plugin url = " + url);
                    byte[] response = httpGet(url);
                    // An empty body ends the whole update here, before any installed plugin is
                    // touched; files already staged stay in tmp until the next run empties it.
                    if (response.length <= 0) return;

                    String pname = plugin.getName();
                    //write file
                    {

                        // fileInDir stops a server-supplied name from placing the file outside
                        // tmp.
                        File f = fileInDir(tmp, pname);
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(response);
                        fos.close();

                        //check md5 
                        if (Utils.checkPluginMD5(plugin.getMd5(), f) == false) {
                            Log.i("FrameworkPlugin", "check md5 false");
                            //download plugin twice
                            url = plugin.getUrl();
                            // After a mismatch, the same URL is fetched once more and written over
                            // the same tmp file.
                            response = httpGet(url);

                            pname = plugin.getName();
                            //write file
                            {

                                File ft = fileInDir(tmp, pname);
                                FileOutputStream fost = new FileOutputStream(ft);
                                fost.write(response);
                                fost.close();

                                //check md5 
                                if (Utils.checkPluginMD5(plugin.getMd5(), ft) == false) {

                                    Log.i("FrameworkPlugin", "check md5 false twice");
                                    // A second mismatch discards the file, marks the update failed
                                    // and stops downloading the remaining entries, so no plugin
                                    // from this list gets installed.
                                    ft.delete();
                                    updateSucceed = false;
                                    reportError("check md5 failed pluginName = " + plugin.getName());
                                    break;
                                } else {
                                    Log.i("FrameworkPlugin", "check md5 succeed on twice");
                                }
                            }

                        } else {
                            Log.i("FrameworkPlugin", "check md5 succeed");
                        }
                    }
                }
            }

            File[] downloads = tmp.listFiles();

            // On failure every staged download is deleted, and the installed plugins stay as they
            // were.
            if (!updateSucceed) {
                reportError("update plugin failed");
                for (File f : downloads) {
                    f.delete();
                }
            } else {//delete old one copy new one

                updateSucceed = true;
                // For each download, every installed file whose first descriptor part matches is
                // deleted, with each delete tried twice before giving up. When no installed file
                // matches, updateSucceed keeps the value left by the previous download.
                for (File nf : downloads) {

                    for (File of1 : fromFiles) {
                        // installed plugins are matched to the download by the first part of their descriptor
                        if (!Utils.getPluginDesc(nf.getName())[0].equals(Utils.getPluginDesc(of1.getName())[0])) {
                            continue;
                        }

                        if (of1.delete() == true) {
                            updateSucceed = true;
                        } else {
                            if (of1.delete() == true) {
                                updateSucceed = true;
                            } else {
                                updateSucceed = false;
                                break;
                            }
                        }
                    }
                    if (updateSucceed) {//sucess
                        File file = new File(pluginsDir, nf.getName());
                        // The move into plugins happens only after the old copies are deleted, so
                        // a name is never present in two versions at once.
                        boolean retVal = nf.renameTo(file);
                        if (retVal == false) {
                            reportError("renameto operation failed filename = " + nf.getName());
                            // the old plugin is already deleted: move its snapshot copy back
                            for (File of1 : fromFiles) {
                                if (Utils.getPluginDesc(nf.getName())[0].equals(Utils.getPluginDesc(of1.getName())[0])) {
                                    new File(snapshot, of1.getName()).renameTo(of1);
                                }
                            }
                            // The update stops here, leaving the remaining downloads in tmp until
                            // the next run empties it.
                            return;
                        } else {
                            // The newly installed file's path and a libs directory under rootDir
                            // are passed to FrameworkLoader.UnZipAndCopySo.
                            FrameworkLoader.UnZipAndCopySo(file.getAbsolutePath(), rootDir.getAbsolutePath() + "/alimamalibs");
                        }
                    } else {

                        // A failed delete copies every snapshot file back into plugins, restoring
                        // all plugins present at the start, not only the matching one; the loop
                        // then goes on to the next download.
                        File[] list = snapshot.listFiles();
                        for (File f : list) {
                            InputStream inStream = new FileInputStream(f);
                            FileOutputStream fs = new FileOutputStream(new File(pluginsDir, f.getName()));
                            byte[] buffer = new byte[1024];
                            int byteread = 0;
                            while ((byteread = inStream.read(buffer)) != -1) {
                                fs.write(buffer, 0, byteread);
                            }

                            inStream.close();
                            fs.close();
                        }

                        reportError("delete old plugin error roll back");
                    }

                    Log.i("FrameworkPlugin", "update plugin succeed");
                }
            }
        } catch (Exception e) {
            // Any exception, including the one fileInDir throws, empties tmp but does not restore
            // plugins from the snapshot. The stack trace is joined into one space-separated line
            // and reported.
            if (tmp != null) {
                for (File f : tmp.listFiles()) {
                    f.delete();
                }
            }

            Log.w("E", "update plugin error" + e);
            e.printStackTrace();

            StackTraceElement[] sts = e.getStackTrace();

            StringBuffer s = new StringBuffer();
            for (StackTraceElement st : sts) {
                s.append(st.toString() + " ");
            }

            Log.w("E", "error stack = " + s.toString());

            reportError(s.toString());
        }


    }


    /**
     * Resolves name against dir and accepts it only if its canonical path lies strictly inside
     * dir. For example, "../a.jar" resolves to dir's parent, so it fails the prefix check and
     * throws IOException. Appending the separator keeps a sibling directory that shares dir's name
     * as a prefix from passing.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File f = new File(dir, name);
        String base = dir.getCanonicalPath();
        if (!f.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("invalid plugin name " + name);
        }
        return f;
    }

    /**
     * Reports are best-effort: the message is URL-encoded as UTF-8 and appended to MMSTATE_HOST,
     * and any failure is only printed.
     */
    private void reportError(String s) {
        try {
            String url = MMSTATE_HOST + URLEncoder.encode(s, "UTF-8");
            httpGetNoResponse(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET and discards the response; a malformed URL or connection error is logged and
     * swallowed, and the connection is disconnected in every case.
     */
    private void httpGetNoResponse(String urlString) throws Exception {
        HttpURLConnection conn = null;

        try {
            URL url;
            try {
                url = new URL(urlString);
            } catch (Exception e) {
                Log.e("E", "", e);
                return;
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(5000);
                // getResponseCode forces the request to be sent and waits for the status line; the
                // body is never read.
                conn.getResponseCode();
                return;
            } catch (Exception e) {
                Log.e("E", "", e);
                return;
            }

        } finally {
            if (conn != null) conn.disconnect();

        }
    }

    /**
     * Returns null when the URL is malformed or when opening the connection or its input stream
     * fails. Only the read timeout is set, at 5000 ms.
     */
    private byte[] httpGet(String urlString) throws Exception {
        byte[] resultBytes = null;
        HttpURLConnection conn = null;
        InputStreamReader isr = null;
        try {
            URL url;
            try {
                url = new URL(urlString);
            } catch (Exception e) {
                Log.e("E", "", e);
                return resultBytes;
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(5000);
                InputStream in = conn.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[10240];
                    int len = 0;
                    while ((len = in.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If a read fails partway, the IOException is printed and the bytes read so far
                // are returned as the result.
                resultBytes = baos.toByteArray();
                return resultBytes;
            } catch (Exception e) {
                Log.e("E", "", e);
                return resultBytes;
            }

        } finally {
            if (conn != null) conn.disconnect();
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Mutable holder for one entry of the update list: the download URL, the expected MD5 checked
     * against the downloaded file, and the file name used in tmp and plugins.
     */
    public static class UpdatePlugin {

        private String url;
        private String md5;
        private String name;
        
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        public String getMd5() {
            return md5;
        }
        public void setMd5(String md5) {
            this.md5 = md5;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        
        
    }
}
