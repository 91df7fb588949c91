/*
 * Tests the activity's download calls against a local HTTP server that serves a fixed 300000-byte
 * body. The server records every Range header. When gate is set, it holds back the second half of
 * a fresh response so a pause lands at exactly 150000 bytes. The tests check progress messages,
 * the saved bytes, the stored apk path, the final broadcast, error reports, and resuming with and
 * without server Range support.
 */
package com.ixvilia.gdknjkkjyxgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.ixvilia.gdknjkkjyxgs.download.DownloadInfo;
import com.ixvilia.gdknjkkjyxgs.utils.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class DownloadTest extends GameTest {
    /**
     * The same body is served for every file name; its half, 150000, is where the pause tests
     * stop.
     */
    private final byte[] apk = new byte[300_000];
    /**
     * Holds one entry per request: the Range header, or the string "null" when it is absent.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private volatile boolean servesRanges;
    /**
     * Only pauseAndResume sets this; otherwise it stays null, so responses go out whole.
     */
    private volatile CountDownLatch gate;

    @Before
    public void serve() throws Exception {
        // A fixed seed gives the same body on every run, so a mismatch can be reproduced.
        new Random(7).nextBytes(apk);
        // Port 0 takes any free port, and url reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", this::handle);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Serves apk, from the asked offset when servesRanges; holds back its second half until gate opens. */
    private void handle(HttpExchange exchange) throws java.io.IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        // Non-digits are stripped, so "bytes=150000-" yields 150000; without servesRanges the
        // header is ignored and from stays 0.
        int from = range != null && servesRanges ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        // The length is what remains, e.g. 300000 - 150000 = 150000 for a range answer.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
        try (OutputStream body = exchange.getResponseBody()) {
            // Only a response from the start is split; on a retry after the gate opened, await
            // returns at once.
            int half = from == 0 && gate != null ? apk.length / 2 : apk.length;
            body.write(apk, from, half - from);
            body.flush();
            if (half < apk.length) {
                gate.await();
                body.write(apk, half, apk.length - half);
            }
        } catch (Exception clientLeft) {
            // the client paused and went away
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    private void assertInstalled(String name) throws Exception {
        String path = Constant.FILE_PATH + name;
        // Waits for the install message, because the download finishes on another thread.
        await(() -> sent().contains("AndroidCallbackObj.UpdateCallback(Installing|" + path + ")"));
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, helper.getUrl("apkPath"));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The most recent broadcast carries the file uri of the saved apk.
        assertEquals("file://" + path, broadcasts.get(broadcasts.size() - 1).getDataString());
    }

    @Test
    public void updateDownloadsReportsProgressAndInstalls() throws Exception {
        helper.checkPermission(url("app.apk"));
        assertInstalled("app.apk");
        assertEquals(url("app.apk"), helper.getUrl("apkUrl"));
        // Each progress message's digits give its number, e.g. "DownloadProgress|57" gives 57.
        List<Integer> progress = sent().stream().filter(m -> m.contains("DownloadProgress|"))
                .map(m -> Integer.valueOf(m.replaceAll("\\D", ""))).collect(Collectors.toList());
        assertTrue(progress.size() > 2);
        // Each report must exceed the one before, and the last must be exactly 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void missingAddressOrFailedTransferIsReported() throws Exception {
        // An empty address is answered synchronously, so the last message can be checked without
        // waiting.
        helper.checkPermission("");
        assertEquals("AndroidCallbackObj.UpdateCallback(AddressCannotBeEmpty)", sent().get(sent().size() - 1));

        // This path lies outside the /files/ context, so the server answers 404 and the transfer
        // fails.
        helper.downloadUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk");
        await(() -> sent().contains("AndroidCallbackObj.UpdateCallback(Download Error)"));

        String closed = url("closed.apk");
        server.stop(0);
        // Clears the first error message so that the next wait needs a new one.
        ShadowLog.clear();
        helper.downloadUpdate(closed);
        await(() -> sent().contains("AndroidCallbackObj.UpdateCallback(Download Error)"));
    }

    @Test
    public void oldSdkAsksForStorageBeforeDownloading() throws Exception {
        // Pretends to be an older Android so storage permission is requested first; finally
        // restores 35 for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            helper.checkPermission(url("old.apk"));
            assertEquals(204, lastPermissionRequest().requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, lastPermissionRequest().requestedPermissions);
            // No request reached the server while the permission was missing.
            assertTrue(ranges.isEmpty());

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            helper.checkPermission(url("old.apk"));
            assertInstalled("old.apk");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /**
     * Collects every status posted by DownloadObserver; it is registered only in pauseAndResume
     * and unregistered by GameTest.
     */
    @Subscribe
    public void onDownload(DownloadInfo info) {
        statuses.add(info.getDownloadStatus());
    }

    /** Pauses a download halfway, then downloads the url again. */
    private void pauseAndResume(String name) throws Exception {
        EventBus.getDefault().register(this);
        gate = new CountDownLatch(1);
        File file = new File(Constant.FILE_PATH, name);
        // With no file present, even a pause mark left in the singleton DownloadManager cannot
        // turn the first request into a resume.
        file.delete();
        helper.downloadUpdate(url(name));
        // The server stalls after half, so the file stops growing at 150000 bytes.
        await(() -> file.length() == apk.length / 2);
        helper.pauseDownload(url(name));
        // Opening the gate lets the next read return data, which the loop then drops because it
        // sees the pause flag.
        gate.countDown();
        await(() -> statuses.contains(DownloadInfo.DOWNLOAD_PAUSE));
        assertEquals(apk.length / 2, file.length());
        // The pause mark makes this request ask for bytes=150000-.
        helper.downloadUpdate(url(name));
        assertInstalled(name);
    }

    @Test
    public void pausedDownloadContinuesWhereItStopped() throws Exception {
        servesRanges = true;
        pauseAndResume("ranged.apk");
        assertEquals(List.of("null", "bytes=150000-"), ranges);
    }

    @Test
    public void pausedDownloadStartsOverWhenTheServerIgnoresRanges() throws Exception {
        pauseAndResume("whole.apk");
        // Here the server ignores the range and answers 200 with the whole body, which overwrites
        // the half-written file.
        assertEquals(List.of("null", "bytes=150000-"), ranges);
    }
}
