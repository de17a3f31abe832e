/*
 * Runs MainActivity under Robolectric against a local HTTP server that serves the cdn folder and
 * records each request. Each test writes files and a packageMini.json manifest into cdn, starts
 * the activity with RunApp.start, and waits in awaitGame until a WebView replaces the splash. Only
 * then does it check the preload folder, the views or the recorded requests. Manifest entries map
 * names to lowercase hex MD5 values, and md5 computes these so each match or mismatch is chosen
 * exactly.
 */
package com.calmevex.tappay;

import static com.calmevex.tappay.RunApp.awaitGame;
import static com.calmevex.tappay.RunApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File cdn;
    private File preload;
    private File game;
    /**
     * Each test gets a new server, so it has a new port and an empty request log; tearDown stops
     * it.
     */
    private CdnStub stub;

    @Before
    public void setUp() throws Exception {
        cdn = tmp.newFolder("cdn");
        preload = tmp.newFolder("preload");
        // The tests expect downloaded game files to be stored here.
        game = new File(preload, "http/localhost/game");
        stub = new CdnStub(cdn);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Creates missing parent folders first, so a nested name can be written in one call.
     */
    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String md5(byte[] bytes) throws Exception {
        // A positive BigInteger with %032x keeps leading zeros: a digest whose first byte is 0x0a
        // would otherwise print only 31 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static String assetMd5() throws Exception {
        // The path is relative, so the tests must run from the module root.
        return md5(Files.readAllBytes(Paths.get("src/main/assets/game/index.html")));
    }

    // loading screen, check, download of the changed file only, then the game
    @Test
    public void startDownloadsChangedFilesThenShowsGame() throws Exception {
        write(cdn, "new.js", "var v = 2;");
        // index.html carries the bundled asset's hash, so only new.js differs and the update total
        // is 1.
        write(cdn, "packageMini.json", "{\"index.html\":\"" + assetMd5() + "\",\"new.js\":\""
                + md5("var v = 2;".getBytes("UTF-8")) + "\"}");
        MainActivity activity = start(stub, preload);
        TextView tips = activity.findViewById(R.id.loadTips);
        ProgressBar bar = activity.findViewById(R.id.barprogress);
        // This is read before the looper idles, so the check stage's tip is still showing.
        assertEquals("正在检查更新...", tips.getText().toString());

        WebView view = awaitGame(activity, null);
        // The finished count may read 0 or 1 by the time the game appears.
        assertTrue(tips.getText().toString().matches("正在更新资源\\.\\.\\.\\([01]/1\\)"));
        assertEquals(100, bar.getProgress());
        assertArrayEquals(new String[] {"new.js"}, game.list());
        assertEquals("var v = 2;", new String(Files.readAllBytes(new File(game, "new.js").toPath()), "UTF-8"));
        assertEquals(activity.updateHandler.gameUrl, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void missingVersionFileEntersGameAndBUpdateFollowsSwitchAndPermission() throws Exception {
        CdnStub down = new CdnStub(cdn);
        // The server is stopped before use, so the version request cannot connect, yet the game
        // must still open.
        down.stop();
        awaitGame(start(down, preload), null);
        // This activity is created before the grant below, so it never downloads.
        MainActivity denied = start(stub, preload);
        WebView deniedGame = awaitGame(denied, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity granted = start(stub, preload);
        WebView grantedGame = awaitGame(granted, null);
        // cdn has no manifest yet, so the 404 leaves preload empty.
        assertEquals(0, preload.list().length);

        write(cdn, "new.js", "var v = 2;");
        write(cdn, "packageMini.json", "{\"new.js\":\"" + md5("var v = 2;".getBytes("UTF-8")) + "\"}");
        stub.requests.clear();
        // The switch is on but permission is missing, so bUpdate must reach the game without any
        // GET.
        denied.updateHandler.upDate = "1";
        denied.updateHandler.bUpdate();
        awaitGame(denied, deniedGame);
        // Permission is held but upDate is left unset, so again there is no download.
        granted.updateHandler.bUpdate();
        grantedGame = awaitGame(granted, grantedGame);
        assertTrue(stub.requests.stream().noneMatch(r -> r.startsWith("GET")));

        // With both the switch and the permission, bUpdate fetches new.js.
        granted.updateHandler.upDate = "1";
        granted.updateHandler.bUpdate();
        awaitGame(granted, grantedGame);
        assertTrue(new File(game, "new.js").isFile());
    }

    // a name leading outside, a file unlike its MD5, a file the CDN lacks
    @Test
    public void downloadRefusesNamesLeadingOutsideAndKeepsOldCopyOfFailedFiles() throws Exception {
        // This file sits one level above cdn, so ../evil.txt names a real file relative to the
        // served folder.
        write(tmp.getRoot(), "evil.txt", "evil");
        write(cdn, "ok.js", "ok");
        write(cdn, "bad.js", "altered");
        write(game, "bad.js", "old");
        write(game, "gone.js", "old");
        String md5New = md5("new".getBytes("UTF-8"));
        // bad.js and gone.js both list md5New, which matches neither local copy, so both are
        // fetched and both fail: bad.js on its hash, gone.js with a 404.
        write(cdn, "packageMini.json", "{\"ok.js\":\"" + md5("ok".getBytes("UTF-8")) + "\",\"bad.js\":\"" + md5New
                + "\",\"gone.js\":\"" + md5New + "\",\"../evil.txt\":\"0\"}");
        awaitGame(start(stub, preload), null);
        assertFalse(new File(game, "../evil.txt").exists());
        // The folder must hold exactly ok.js, bad.js and gone.js.
        assertEquals(3, game.list().length);
        assertEquals("ok", Files.readString(new File(game, "ok.js").toPath()));
        assertEquals("old", Files.readString(new File(game, "bad.js").toPath()));
        assertEquals("old", Files.readString(new File(game, "gone.js").toPath()));
    }

    @Test
    public void md5TakesPreloadCopyElseAssetElseEmpty() throws Exception {
        MainActivity activity = start(stub, preload);
        awaitGame(activity, null);
        UpdateHandler handler = activity.updateHandler;
        // With no preload copy, the hash comes from the bundled asset.
        assertEquals(assetMd5(), handler.getFileMD5("index.html"));
        write(game, "index.html", "changed");
        assertEquals(md5("changed".getBytes("UTF-8")), handler.getFileMD5("index.html"));
        write(preload, "http/localhost/x", "outside");
        // x exists just outside the game folder, yet ../x still gives an empty string.
        assertEquals("", handler.getFileMD5("../x"));
        assertEquals("", handler.getFileMD5("missing.js"));
    }

    @Test
    public void deleteFileDeletesOnlyExistingFiles() throws Exception {
        MainActivity activity = start(stub, preload);
        awaitGame(activity, null);
        UpdateHandler handler = activity.updateHandler;
        File file = write(preload, "old.js", "old");
        assertTrue(handler.deleteFile(file.getPath()));
        assertFalse(file.exists());
        assertFalse(handler.deleteFile(file.getPath()));
        // A folder is not deleted, so the call returns false.
        assertFalse(handler.deleteFile(preload.getPath()));
    }

    @Test
    public void startReportsDeviceIdOnce() throws Exception {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ANDROID_ID, "device-42");
        awaitGame(start(stub, preload), null);
        // The log POST can arrive after the game shows, so the recorded requests are polled for up
        // to 60 s.
        for (long end = System.currentTimeMillis() + 60000; stub.requests.stream().noneMatch(r -> r.startsWith("POST"))
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The trailing & means userNe is followed by more parameters.
        assertEquals(1, stub.requests.stream().filter(r -> r.startsWith("POST /client-log-service/record?")
                && r.contains("userNe=device-42&")).count());
    }
}
