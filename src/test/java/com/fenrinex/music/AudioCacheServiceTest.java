/*
 * Robolectric tests that drive AudioCacheService through start intents and its binder, and that
 * test AudioCacheMap on its own. Each test runs a local HTTP server on a free port that echoes the
 * request path as the body, labels .html paths as HTML and others as audio, and answers 404 for
 * paths starting with /missing. await idles the main looper, scans the recorded broadcasts and
 * starts any services the cache has requested, repeating with a 10 ms sleep for up to 1000 rounds.
 * Maps registered by file name persist across tests, so tests that register them reset them with
 * null at the end.
 */
package com.fenrinex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the cache service's start actions, its broadcasts and every extra name.
     */
    private static final String ACTION = "com.fenrinex.music.AudioCache.action.";
    private static final String BROADCAST = "com.fenrinex.music.AudioCache.broadcast.";
    private static final String EXTRA = "com.fenrinex.music.extra.";

    /**
     * Filled by the receiver on the main looper; await removes what it returns, so a later await
     * needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service started here is destroyed in tearDown, so none outlives its test.
     */
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Makes StorageUtils.isAvailable true, so the cache folder lies under external storage, as
        // boundClientSetsAndReadsItems checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Only the cache service's broadcasts with these names are recorded.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 asks for any free port; base uses the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A download of /a.mp3 therefore yields a file holding the text '/a.mp3'.
            byte[] body = path.getBytes();
            if (path.endsWith(".html"))
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            else
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // /missing.mp3 gets 404 but still receives the echoed body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : controllers)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        // Runs onCreate, then onStartCommand with start id 1.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    private ServiceController<AudioCacheService> startCache() {
        return start(AudioCacheService.class, new Intent(ACTION + "START"));
    }

    private static void send(ServiceController<AudioCacheService> controller, Intent intent) {
        // Delivers another intent to the same running instance, as a second startService call
        // would.
        controller.withIntent(intent).startCommand(0, 2);
    }

    private static Intent action(String name, String extra, String value) {
        return new Intent(ACTION + name).putExtra(EXTRA + extra, value);
    }

    /**
     * Runs the services that the cache has started, as Android would.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Each queued intent names its service class; it is built and started like the cache
        // itself and kept for tearDown.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Idles the main looper until a broadcast with the action arrives, and takes it.
     */
    private Intent await(String action) throws Exception {
        for (int i = 0; i < 1000; i++) {
            // Delivers pending local broadcasts to the receiver before scanning.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(BROADCAST + action)) {
                    // Removal happens just before returning, so the loop's iterator is never used
                    // after the list changes.
                    received.remove(intent);
                    return intent;
                }
            // Services requested during this round are started here, before the next scan.
            runStartedServices();
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void boundClientSetsAndReadsItems() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // This also broadcasts STATUS_CHANGE, awaited below with the status's enum name in STATUS.
        api.setItemStatus("u", CacheItem.FLAG_CACHED, CacheItem.Status.DOWNLOADED);
        api.setItemSize("u", 42);

        assertTrue(api.hasItem("u"));
        assertTrue(api.isCached("u"));
        assertEquals(42, api.getItem("u").size);
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem("u").status);
        assertEquals("DOWNLOADED", await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        api.setItemFlag("u", false);
        assertFalse(api.isCached("u"));
        assertFalse(api.hasItem("other"));
        assertTrue(api.getCachePath().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService service = controller.get();
        File file = new File(app.getCacheDir(), "song.mp3");
        Files.write(file.toPath(), new byte[]{1, 2});
        // DELETE removes whatever path is recorded for the key, here set straight on the map.
        service.cacheMap.setFilePath("u", file.getPath());
        service.setItemFlag("u", true);

        send(controller, action("DELETE", "FROM_URI", "u"));
        // DELETED returns the removed path in TO_PATH; the item is then uncached and back to
        // READY.
        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("u"));
        assertEquals(CacheItem.Status.READY, service.getItem("u").status);

        // A folder that is not empty cannot be deleted.
        File folder = new File(app.getCacheDir(), "full");
        // A child inside makes File.delete on the folder fail.
        assertTrue(new File(folder, "inside").mkdirs());
        service.cacheMap.setFilePath("v", folder.getPath());
        service.setItemFlag("v", true);
        send(controller, action("DELETE", "FROM_URI", "v"));
        Intent error = await("ERROR");
        // A failed delete reports the path in ERROR_MESSAGE and leaves the item cached.
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("v"));
    }

    @Test
    public void mapPushesOutTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 2; the listener records 'uri deleted' for each removed file.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, done) -> deleted.add(uri + " " + done));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getCacheDir(), "f" + i);
            Files.write(files[i].toPath(), new byte[]{1});
        }
        map.setFilePath("a", files[0].getPath());
        map.setFilePath("b", files[1].getPath());
        // Reading 'a' makes it more recent, so 'b' is now the eldest.
        map.getCacheItem("a");
        // A third key pushes out 'b' and deletes its file, recorded as 'b true'.
        map.setFilePath("c", files[2].getPath());

        assertEquals(List.of("b true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.hasItem("a") && map.hasItem("c"));
        assertFalse(map.hasItem("b"));
    }

    @Test
    public void downloadsIntoTheCacheFolderAndRefusesBadAnswers() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService service = controller.get();
        for (String name : new String[]{"/a.mp3", "/b.mp3"}) {
            send(controller, action("DOWNLOAD", "FROM_URI", base + name));
            // A foreground notification is already set right after the request is handled.
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertEquals(base + name, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
            // The file sits in the cache path and holds the echoed request path.
            File file = new File(service.getFilePath(base + name));
            assertEquals(service.getCachePath(), file.getParent());
            assertEquals(name, new String(Files.readAllBytes(file.toPath())));
            assertTrue(service.isCached(base + name));
        }
        // With both downloads done, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached uri is answered with ALREADY_IN_CACHE instead of a new download.
        send(controller, action("DOWNLOAD", "FROM_URI", base + "/a.mp3"));
        assertEquals(base + "/a.mp3", await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The server labels .html as text/html, which is refused: the error names the uri in FILE,
        // the item's status becomes ERROR, and no file is left at its path.
        send(controller, action("DOWNLOAD", "FROM_URI", base + "/page.html"));
        Intent error = await("ERROR");
        assertEquals(base + "/page.html", error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/page.html").status);
        assertFalse(new File(service.getFilePath(base + "/page.html")).exists());

        send(controller, action("DOWNLOAD", "FROM_URI", base + "/missing.mp3"));
        // A 404 reply gives an ERROR whose message holds the code, and the item stays uncached.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(service.isCached(base + "/missing.mp3"));
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        ServiceController<AudioCacheService> first = startCache();
        first.get().setItemStatus("u", CacheItem.FLAG_CACHED, CacheItem.Status.DOWNLOADED);
        first.get().cacheMap.setFilePath("u", "/music/u.mp3");
        // ONLY_IF_CHANGED lets the service skip a save when the map is unchanged since the last
        // one.
        Intent save = action("SAVE_CACHE", "FILENAME", "saved.map").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        send(first, save);
        assertEquals("saved.map", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Nothing changed since: no second save.
        send(first, save);
        runStartedServices();
        assertFalse(shadowOf(app).getNextStartedService() != null);

        // Clears the registration so LOAD_CACHE must read the map back from the file.
        AudioCacheService.registerCacheMap("saved.map", null);  // as in a new process
        ServiceController<AudioCacheService> second = startCache();
        send(second, action("LOAD_CACHE", "FILENAME", "saved.map"));
        assertEquals("saved.map", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The loaded map keeps the flag, path and status saved by the first service.
        assertTrue(second.get().isCached("u"));
        assertEquals("/music/u.mp3", second.get().getFilePath("u"));
        assertEquals(CacheItem.Status.DOWNLOADED, second.get().getItem("u").status);
        // Reset so the registration does not carry into later tests.
        AudioCacheService.registerCacheMap("saved.map", null);
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        // Not awaited, so the download below is requested right after asking for first.map.
        send(controller, action("LOAD_CACHE", "FILENAME", "first.map"));
        String url = base + "/c.mp3";
        send(controller, action("DOWNLOAD", "FROM_URI", url));
        // Switching files before the download ends means its result must go to first.map, not to
        // the current map.
        send(controller, action("LOAD_CACHE", "FILENAME", "second.map"));

        assertEquals(url, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // Reads first.map from disk into a fresh map to see what was written there.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app.getFileStreamPath("first.map"));
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getCacheItem(url).status);
        assertTrue(new File(saved.getFilePath(url)).exists());
        // The service's current map, from second.map, did not get the item.
        assertFalse(controller.get().hasItem(url));
        AudioCacheService.registerCacheMap("first.map", null);
        AudioCacheService.registerCacheMap("second.map", null);
    }
}
