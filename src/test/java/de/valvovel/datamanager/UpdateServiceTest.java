/*
 * Runs UpdateService commands under Robolectric against a local content server whose German
 * top-level list is newer than the bundled one and whose startpage slide is a different image. The
 * @Before step starts the app, writes that changed list and image into a temporary folder and
 * starts the server with it. It also registers a receiver that appends the status code and result
 * bundle of every INTENT_RESULT broadcast to two lists. Each test starts a command, lets
 * AppTest.runUpdateService execute the recorded start and reads the newest entries of those lists;
 * the server is closed after every test.
 */
package de.valvovel.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valvovel.romanische_kirchen.AppTest;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * Set as the modified time of the list, the startpage folder and the slide, so all three count
     * as newer; tests later search downloaded files for this text.
     */
    private static final String NEW = "2026-12-10T10:00:00+01:00";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ContentServerProcess server;
    /**
     * Filled by the receiver in step with codes, one entry per broadcast, so index i of both lists
     * belongs to the same broadcast.
     */
    private final List<Bundle> results = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();

    /**
     * The server offers a newer top-level list with a changed start page image.
     */
    @Before
    public void startServerWithNewerContent() throws Exception {
        AppTest.start();
        File newer = temp.newFolder("newer");
        // The replacement slide is another bundled image; its byte length goes into the list below
        // as the slide's size.
        File image = new File("src/main/assets/de/startpage/emma.png");
        FileUtils.copyFile(image, new File(newer, "de/startpage/slide1.png"));
        // Starting from the bundled de.json keeps every other asset's entry, so only the three
        // modified stamps and the slide size differ.
        JsonObject top = JsonParser.parseString(FileUtils.readFileToString(new File("src/main/assets/de.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        top.addProperty("modified", NEW);
        JsonObject startpage = top.getAsJsonObject("assets").getAsJsonObject("startpage");
        startpage.addProperty("modified", NEW);
        JsonObject slide = startpage.getAsJsonObject("assets").getAsJsonObject("slide1.png");
        slide.addProperty("modified", NEW);
        slide.addProperty("size", image.length());
        FileUtils.writeStringToFile(new File(newer, "de.json"), top.toString(), StandardCharsets.UTF_8);
        // The server is handed the folder with the changed list; the check that the installed
        // assets.json contains NEW depends on it answering with that list.
        server = new ContentServerProcess(ContentServerProcess.freePort(), newer.getPath(), "src/main/assets", "stubs/content");

        LocalBroadcastManager.getInstance(AppTest.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status code is recorded as -1.
                codes.add(intent.getIntExtra(UpdateService.EXTRA_STATUS_CODE, -1));
                results.add(intent.getBundleExtra(UpdateService.EXTRA_BUNDLE));
            }
        }, new IntentFilter(UpdateService.INTENT_RESULT));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Plays the system: runs the intent that the caller's startService recorded.
     */
    private Bundle run(UpdateService.Command command, String url, String language) {
        Intent intent = new Intent(AppTest.app(), UpdateService.class).putExtra(UpdateService.INTENT_KEY_COMMAND, command)
                .putExtra(UpdateService.INTENT_KEY_URL, url).putExtra(UpdateService.INTENT_KEY_LANGUAGE, language);
        AppTest.app().startService(intent);
        AppTest.runUpdateService();
        // Only the last bundle is returned; earlier ones such as the running status stay in
        // results. If the command sent no broadcast, results.size() - 1 is -1 and get throws
        // IndexOutOfBoundsException.
        return results.get(results.size() - 1);
    }

    @Test
    public void fullUpdateDownloadsTheChangedFilesAndTheNewerList() throws Exception {
        Bundle result = run(UpdateService.Command.StartUpdate, server.baseUrl, "de");
        // A full update sends exactly two broadcasts: running, then finished.
        assertEquals(Arrays.asList(UpdateService.STATUS_RUNNING, UpdateService.STATUS_FINISHED), codes);
        assertTrue(result.getBoolean(UpdateService.BUNDLE_KEY_UPDATED_FILES));
        // The test expects the served slide to be 500 bytes, against the 102 bytes of the slide
        // installed before any download.
        assertEquals(500, AppTest.files("assets/startpage/slide1.png").length());
        // The newer top-level list is installed as assets.json, so finding NEW in it shows the
        // list itself was replaced.
        assertTrue(FileUtils.readFileToString(AppTest.files("assets.json"), StandardCharsets.UTF_8).contains(NEW));

        // A second update against the same server finds nothing newer: the flag is still present,
        // but false.
        run(UpdateService.Command.StartUpdate, server.baseUrl, "de");
        assertTrue(results.get(results.size() - 1).containsKey(UpdateService.BUNDLE_KEY_UPDATED_FILES));
        assertTrue("nothing left to update", !results.get(results.size() - 1).getBoolean(UpdateService.BUNDLE_KEY_UPDATED_FILES));
    }

    @Test
    public void queriedUpdatesReachTheListenerWithTheTopLevelList() {
        // The listener below adds to these two lists; its other callbacks only return true.
        List<HashMap<String, AssetList.Asset>> available = new ArrayList<>();
        List<UpdateService.Command> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppTest.app()).registerReceiver(new UpdateServiceBroadcastReceiver(AppTest.app(),
                new UpdateServiceBroadcastReceiver.UpdateServiceListener() {
                    public void onUpdatedAssetsAvailable(HashMap<String, AssetList.Asset> assets) { available.add(assets); }
                    public boolean onCancel(UpdateService.Command cmd) { return true; }
                    public boolean onAssetsDownloaded(boolean updatesAvailable) { return true; }
                    public boolean onError(UpdateService.Command cmd) { errors.add(cmd); return true; }
                    public boolean onProgress(int percent, int totalFiles, int currentFile) { return true; }
                    public View getContentView() { return null; }
                }), new IntentFilter(UpdateService.INTENT_RESULT));

        UpdateService.startQueryUpdatedAssets(AppTest.app(), server.baseUrl, "de");
        // Querying reports the changed assets to the listener but downloads nothing, as the
        // unchanged 102-byte slide shows.
        AppTest.runUpdateService();
        assertEquals(1, available.size());
        assertTrue(available.get(0).containsKey("startpage/slide1.png"));
        // The entry under the empty key carries the top-level list, with the relative path of
        // assets.json.
        assertEquals("../assets.json", available.get(0).get("").getPath());
        assertEquals(102, AppTest.files("assets/startpage/slide1.png").length());

        // An unusable URL ends in exactly one onError call, carrying the QueryUpdatedAssets
        // command.
        UpdateService.startQueryUpdatedAssets(AppTest.app(), "no url", "de");
        AppTest.runUpdateService();
        assertEquals(Arrays.asList(UpdateService.Command.QueryUpdatedAssets), errors);
    }

    @Test
    public void languagesAndAllAssetsOfALanguageAreBroadcast() {
        // Counts list files in the JVM temp directory before and after, so the last assertion
        // checks that the lists fetched for these commands are deleted again.
        File temp = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter lists = (dir, name) -> name.startsWith("assets") && name.endsWith("json");
        int tempLists = temp.list(lists).length;
        Bundle languages = run(UpdateService.Command.GetAvailableLanguages, server.baseUrl, null);
        // The server offers two languages, de before en.
        assertEquals(Arrays.asList("de", "en"), languages.getStringArrayList(UpdateService.BUNDLE_KEY_AVAILABLE_LANGUAGES));

        Bundle assets = run(UpdateService.Command.QueryAvailableAssets, server.baseUrl, "en");
        HashMap<?, ?> english = (HashMap<?, ?>) assets.getSerializable(UpdateService.BUNDLE_KEY_AVAILABLE_ASSETS);
        assertTrue(english.containsKey("sites/st_aposteln/apsis.wav"));
        assertTrue(english.containsKey(""));
        assertEquals("en", assets.getString(UpdateService.BUNDLE_KEY_SELECTED_LANGUAGE));
        assertEquals("the downloaded lists are removed", tempLists, temp.list(lists).length);
    }

    @Test
    public void aServerThatDoesNotAnswerOrNoUrlGivesAnError() throws Exception {
        // A port from freePort on which nothing was started, so the download cannot reach a
        // server.
        String nobody = "http://127.0.0.1:" + ContentServerProcess.freePort() + "/api/";
        HashMap<String, AssetList.Asset> assets = new HashMap<>();
        assets.put("startpage/slide1.png", new AssetList.Asset("startpage/slide1.png", NEW, 500));
        // Asks for the slide at size 500, to be installed in the app's files directory.
        UpdateService.startDownloadAssets(AppTest.app(), nobody, "de", AppTest.app().getFilesDir(), assets);
        AppTest.runUpdateService();
        assertEquals(UpdateService.STATUS_ERROR, (int) codes.get(codes.size() - 1));
        // The error result names the command that failed.
        assertEquals(UpdateService.Command.DownloadSelectedAssets,
                results.get(results.size() - 1).getSerializable(UpdateService.INTENT_KEY_COMMAND));
        assertEquals(102, AppTest.files("assets/startpage/slide1.png").length());

        // Without a URL the service also reports an error, but its result carries no command.
        Bundle noUrl = run(UpdateService.Command.StartUpdate, null, "de");
        assertEquals(UpdateService.STATUS_ERROR, (int) codes.get(codes.size() - 1));
        assertNull(noUrl.getSerializable(UpdateService.INTENT_KEY_COMMAND));

        // a connection that breaks off midway installs nothing
        try (ServerSocket breaking = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves one connection. It reads the request and sends a chunked 200 whose first
            // chunk announces 0x1f4 = 500 bytes but holds only ten, then closes the socket, so the
            // body ends early.
            new Thread(() -> {
                try (Socket socket = breaking.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1f4\r\n0123456789".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            // The server socket stays open until runUpdateService has returned, and only then is
            // closed by the try block.
            UpdateService.startDownloadAssets(AppTest.app(), "http://127.0.0.1:" + breaking.getLocalPort() + "/api/", "de", AppTest.app().getFilesDir(), assets);
            AppTest.runUpdateService();
        }
        assertEquals(UpdateService.STATUS_ERROR, (int) codes.get(codes.size() - 1));
        // After the broken download the old 102-byte slide is still in place.
        assertEquals(102, AppTest.files("assets/startpage/slide1.png").length());
    }
}
