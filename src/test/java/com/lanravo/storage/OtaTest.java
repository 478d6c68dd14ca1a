/*
 * Exercises the SDK's over-the-air file store in the "ota" folder under the app's no-backup
 * directory, where every file name ends in the SDK's version suffix. All tests but the last launch
 * the example game to the welcome screen and then call the React controller's update methods.
 * These either report through a FileUpdateProgressReceiver wrapping a Result, or schedule jobs
 * that runBackgroundJobs executes by hand; those outcomes are read from tracked events.
 * setThemeUrl, and a local socket that cuts a response short, produce the failing downloads. The
 * last test fills the folder before launch and checks which versions survive the start.
 */
package com.lanravo.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;

import com.lanravo.Host;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.model.SettingCell;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.tracking.CognitoTrackManagerImpl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Job 8, the OTA files: forced downloads with progress, the background refresh, ETags, failed
 * downloads, stale files and the bundle's signature check.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * The suffix on every OTA file name. Files whose suffix is a lower version are removed at
     * start.
     */
    private static final String VERSION = "-25.0.22.378";

    @Rule
    public final Host host = new Host();
    private File ota;
    private File theme;
    private LanravoReactNativeController controller;

    @Before
    public void setUp() throws Exception {
        // These are only paths; nothing is created here, so the last test can fill the folder
        // itself before launch.
        ota = new File(host.app.getNoBackupFilesDir(), "ota");
        theme = new File(ota, "theme.json" + VERSION);
    }

    @Test
    public void forcedDownloadReportsProgressAndThenNotModified() throws Exception {
        launch();
        // At each start the SDK drops the ETag of a theme it cannot use (a cut-off one, below the
        // theme's minimum size), so the next forced download fetches it whole.
        Files.write(theme.toPath(), "{\"sheetStyles\":".getBytes(StandardCharsets.UTF_8));
        // releaseStaleAssets is called by hand to run the start-time check against the cut-off
        // file written just before.
        controller.releaseStaleAssets();
        // updated TRUE means a fresh body was fetched and written.
        Result full = download(controller::updateThemeWithProgress);
        assertEquals(Boolean.TRUE, full.updated);
        // The last progress report is 100.
        assertEquals(100, (int) full.progress.get(full.progress.size() - 1));
        // The stored theme must match the server's file exactly, with both read as UTF-8.
        assertEquals(served("theme.json"), read(theme));

        // This second download sends back the ETag saved by the first one, so the server reports
        // no change and updated is FALSE.
        Result again = download(controller::updateThemeWithProgress);
        assertEquals(Boolean.FALSE, again.updated);
        // The file was replaced whole: no copy of the earlier one is left beside it.
        String[] files = ota.list();
        Arrays.sort(files);
        // The list is sorted because File.list has no defined order. Only the prefetch list and
        // the theme remain, both with the suffix.
        assertArrayEquals(new String[]{"image-prefetch-list.json" + VERSION, "theme.json" + VERSION}, files);
    }

    @Test
    public void backgroundRefreshReportsItsResult() throws Exception {
        launch();
        // This call only schedules jobs; runBackgroundJobs executes them.
        controller.updateOtaAndThemeOnBackground();
        runBackgroundJobs();
        // NOT_REQUIRED: the theme fetched during launch is still current.
        assertEquals("NOT_REQUIRED", tracked("UPDATE_THEME_RESULT"));
        // The unsigned bundle is refused on the device.
        assertEquals("CLIENT_FAILED_UPDATE", tracked("UPDATE_JS_RESULT"));

        String kept = read(theme);
        // A path the test server does not serve makes the next refresh fail.
        setThemeUrl(host.server.url() + "/gone");
        controller.updateOtaAndThemeOnBackground();
        runBackgroundJobs();
        // tracked() returns the latest event of that name, so this is the second refresh's result,
        // not the first.
        assertEquals("DOWNLOAD_FAILED", tracked("UPDATE_THEME_RESULT"));
        // The failed refresh leaves the earlier theme file untouched.
        assertEquals(kept, read(theme));
    }

    @Test
    public void failedDownloadKeepsTheOldFileAndAnUnsignedBundleIsRefused() throws Exception {
        launch();
        String kept = read(theme);
        // Port 0 picks a free port, and a backlog of 1 is enough for the single request.
        try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept blocks, so the broken server runs on its own thread.
            new Thread(() -> breakOffMidway(broken)).start();
            // Only the trailing port of the server URL is replaced, so the host and the request
            // path stay the same.
            setThemeUrl(host.server.url().replaceFirst(":\\d+$", ":" + broken.getLocalPort()));
            // A body cut short ends in an error, never in onCompleted.
            assertNotNull(download(controller::updateThemeWithProgress).error);
        }
        assertEquals(kept, read(theme));

        // The server's bundle is not signed with the SDK's key: it is refused and not written.
        File bundle = new File(ota, "index.android.bundle" + VERSION);
        // An earlier bundle is written first to show that a refused download does not overwrite
        // it.
        Files.write(bundle.toPath(), "earlier bundle".getBytes(StandardCharsets.UTF_8));
        // The refusal arrives as an error whose message begins "Invalid bundle".
        assertTrue(download(controller::updateOtaPackageWithProgress).error.getMessage().startsWith("Invalid bundle"));
        assertEquals("earlier bundle", read(bundle));
    }

    @Test
    public void startReleasesFilesOlderThanTheSdk() throws Exception {
        String[] older = {"theme.json-25.0.21.999", "index.android.bundle-25.0.22.377"};
        String[] newer = {"theme.json-25.0.25.0", "index.android.bundle-26.0.0.0"};
        // The folder is created before launch so that the SDK finds these files when it starts.
        assertTrue(ota.mkdirs());
        for (String name : older) {
            assertTrue(new File(ota, name).createNewFile());
        }
        for (String name : newer) {
            assertTrue(new File(ota, name).createNewFile());
        }
        launch();
        for (String name : older) {
            assertFalse(name, new File(ota, name).exists());
        }
        for (String name : newer) {
            assertTrue(name, new File(ota, name).exists());
        }
    }

    /** The example game launches the SDK, which downloads its files on the way to the welcome screen. */
    private void launch() {
        // The SDK downloads its files before reaching the welcome screen, hence the 30000 ms
        // limit.
        host.start(new Intent(host.app, ExampleGameActivity.class));
        assertTrue(host.runUntilTop(WelcomeActivity.class, 30000));
        // The controller is read only after launch has finished.
        controller = LanravoApplicationDelegate.getReactController();
    }

    /**
     * Collects one download's outcome. updated stays null until completion and error stays null
     * until failure, and download() polls for either.
     */
    private static class Result implements FileUpdateProgressReceiver.Callback {
        final List<Integer> progress = new ArrayList<>();
        Boolean updated;
        Exception error;

        @Override
        public void onError(Exception e) {
            error = e;
        }

        @Override
        public void onProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public void onCompleted(boolean updated) {
            this.updated = updated;
        }
    }

    /**
     * Hands a receiver wrapping a fresh Result to the given update method, then runs the host for
     * up to 10000 ms until it completes or fails. A timeout fails the test.
     */
    private Result download(Consumer<FileUpdateProgressReceiver> update) {
        Result result = new Result();
        update.accept(new FileUpdateProgressReceiver(result));
        assertTrue(host.runUntil(() -> result.updated != null || result.error != null, 10000));
        return result;
    }

    // Runs the file-update jobs the SDK scheduled, as the job service does.
    private void runBackgroundJobs() {
        for (JobInfo job : host.app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // Only jobs bound to the update service are run; any other pending job is left alone.
            if (job.getService().getClassName().equals(FileUpdate.UpdateJobService.class.getName())) {
                // JobInfo extras are a PersistableBundle, and the Bundle constructor converts them
                // into the form the task takes.
                FileUpdate.UpdateTask task = new FileUpdate.UpdateTask(new Bundle(job.getExtras()), host.app);
                // doInBackground and then onPostExecute are called directly on the test thread, in
                // the same order AsyncTask uses.
                task.onPostExecute(task.doInBackground());
            }
        }
    }

    /**
     * Scans every tracked event and keeps the result of the last one with the given name, or null
     * if there is none.
     */
    private static String tracked(String event) {
        String result = null;
        for (CognitoTrackManagerImpl.TrackedEvent tracked
                : ((CognitoTrackManagerImpl) LanravoApplicationDelegate.getCognitoTrackManager()).getTrackedEvents()) {
            if (tracked.name.equals(event)) {
                result = (String) tracked.attributes.get("result");
            }
        }
        return result;
    }

    // The server's settings now name another place for the theme.
    private void setThemeUrl(String url) {
        // Rebuilds the full settings list as key/value cells with the new theme URL. It then
        // round-trips the list through GSON into SettingCell[], the form updateSettings accepts.
        List<Map<String, String>> cells = new ArrayList<>();
        Map<String, String> settings = LanravoPreferences.instance(host.app).getSettings();
        settings.put("theme.custom.url", url);
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            Map<String, String> cell = new HashMap<>();
            cell.put("key", setting.getKey());
            cell.put("value", setting.getValue());
            cells.add(cell);
        }
        LanravoPreferences.instance(host.app).updateSettings(Lanravo.GSON.fromJson(Lanravo.GSON.toJson(cells), SettingCell[].class));
    }

    private String served(String name) throws IOException {
        // Fetches the file straight from the server's /ota path for comparison.
        try (InputStream in = new URL(host.server.url() + "/ota/" + name).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // Answers one request with a body that breaks off long before its announced length.
    private static void breakOffMidway(ServerSocket server) {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            // Reads the request byte by byte until a '\n' is followed by '\r', the start of the
            // blank line that ends the headers, or until the stream ends.
            for (int last = 0, read; (read = in.read()) != -1 && !(last == '\n' && read == '\r'); last = read) {
            }
            OutputStream out = socket.getOutputStream();
            // The response announces 10000 bytes but sends only a short fragment. The socket then
            // closes, so the body ends early.
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 10000\r\n\r\n{\"sheetStyles\":".getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
            // The test sees the outcome on the SDK's side.
        }
    }
}
