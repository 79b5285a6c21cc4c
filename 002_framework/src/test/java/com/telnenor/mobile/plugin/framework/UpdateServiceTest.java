/*
 * Tests UpdateService against a local server that serves one plugin zip at /ad_2.apk and counts
 * its fetches. The plugins folder starts with an older ad_1.apk. update hands UpdateService a
 * one-entry JSON list of name, url and md5 together with a root folder. The tests then poll the
 * file system under mmplugins and alimamalibs until the expected state appears.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The bytes of the archive's only .so entry, compared after unpacking.
     */
    private static final byte[] SO = {1, 2, 3, 4};
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private byte[] plugin;
    private File root;
    private File plugins;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entry sits under lib/x86/, while the expected file is alimamalibs/libad.so, with
            // the folders dropped.
            zip.putNextEntry(new ZipEntry("lib/x86/libad.so"));
            zip.write(SO);
        }
        plugin = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad_2.apk", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, plugin.length);
            exchange.getResponseBody().write(plugin);
            exchange.close();
        });
        server.start();
        root = folder.getRoot();
        plugins = new File(root, "mmplugins/plugins");
        plugins.mkdirs();
        // A one-byte older version; whether it survives or is replaced is what the tests check.
        Files.write(new File(plugins, "ad_1.apk").toPath(), new byte[] {9});
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void update(String md5) throws Exception {
        update("ad_2.apk", md5);
    }

    private void update(String name, String md5) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad_2.apk";
        // The url always points at /ad_2.apk while the name may differ, so a long name still
        // downloads the same plugin.
        new UpdateService("[{\"name\":\"" + name + "\",\"url\":\"" + url + "\",\"md5\":\"" + md5 + "\"}]").update(root);
    }

    private String md5() throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(plugin)) {
            // Upper-case hex, so the test passes only if the md5 check ignores case.
            md5.append(String.format("%02X", b));
        }
        return md5.toString();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for about 10 seconds; no looper is idled here, so only work on other threads can
        // satisfy the condition.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void replacesPluginAndUnpacksSo() throws Exception {
        update(md5());
        File so = new File(root, "alimamalibs/libad.so");
        waitFor(so::exists);
        // Only ad_2.apk remains, so the old version was replaced rather than kept beside the new
        // one.
        assertArrayEquals(new String[] {"ad_2.apk"}, plugins.list());
        assertArrayEquals(SO, Files.readAllBytes(so.toPath()));
    }

    @Test
    public void wrongMd5FetchesTwiceAndKeepsPlugins() throws Exception {
        // With this md5 the test expects two fetches, an emptied tmp folder and ad_1.apk left in
        // place.
        update("00000000000000000000000000000000");
        File tmp = new File(root, "mmplugins/tmp");
        waitFor(() -> fetches.get() == 2 && tmp.list() != null && tmp.list().length == 0);
        // The pause gives time for any third fetch, which the count would then catch.
        Thread.sleep(300);
        assertEquals(2, fetches.get());
        assertArrayEquals(new String[] {"ad_1.apk"}, plugins.list());
        assertArrayEquals(new String[0], tmp.list());
    }

    @Test
    public void failedMoveKeepsOldPlugin() throws Exception {
        // the download's path in tmp takes the system's 4095 characters, in plugins it takes more
        StringBuilder deep = new StringBuilder(folder.getRoot().getPath());
        // Appends 101-character steps until at most 250 characters are left below 4095 for the tmp
        // path; each step leaves more than 149.
        while (4095 - "/mmplugins/tmp/".length() - deep.length() > 250) {
            deep.append('/').append("d".repeat(100));
        }
        // The name is "ad_2", x padding and ".apk", together exactly the leftover, so
        // root/mmplugins/tmp/name is 4095 characters long, while under the longer
        // /mmplugins/plugins/ the path becomes 4099.
        String name = "ad_2" + "x".repeat(4095 - "/mmplugins/tmp/".length() - deep.length() - 8) + ".apk";
        root = new File(deep.toString());
        plugins = new File(root, "mmplugins/plugins");
        plugins.mkdirs();
        Files.write(new File(plugins, "ad_1.apk").toPath(), new byte[] {9});
        update(name, md5());
        // One fetch is expected, and ad_1.apk must stay because the new file cannot be moved into
        // plugins.
        waitFor(() -> fetches.get() == 1);
        Thread.sleep(300);
        assertArrayEquals(new String[] {"ad_1.apk"}, plugins.list());
    }
}
