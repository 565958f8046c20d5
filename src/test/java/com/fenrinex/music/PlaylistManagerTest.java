/*
 * Tests drive the playlist service through Robolectric: most tests start it with an action intent,
 * then wait for the local broadcast it sends back and check that broadcast's extras, the stored
 * status and the shared current playlist. A receiver registered in setUp collects the broadcasts
 * in order, and await pumps the main looper and takes the oldest one. Every controller started is
 * destroyed in tearDown, and the static current playlist is cleared before each test so no
 * playlist leaks from one test to the next.
 */
package com.fenrinex.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are this prefix plus "broadcast." and a name, while commands to the
     * service use "action." instead.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this string plus the key name, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.fenrinex.music.PlaylistManager.extra.";

    /**
     * Broadcasts land here in delivery order. await consumes them from the front, so one left
     * unread would fail the action check of the next await.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Kept so tearDown can destroy each service started, including one given a second command
     * through the same controller.
     */
    private final List<ServiceController<PlaylistManager>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are caught, so any other action the service sends is never
        // seen by await.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent with no categories still matches, since a filter only has to hold each
        // category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        for (ServiceController<PlaylistManager> controller : controllers)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Flags are 0 and the start id is 1. The cancel test sends a later command on the same
     * controller with start id 2.
     */
    private ServiceController<PlaylistManager> start(Intent intent) {
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class, intent)
                        .create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, because the service's work need
     * not finish on the main thread. Each pass idles the main looper so posted broadcasts get
     * delivered. It returns the oldest broadcast and fails if that broadcast's action is not the
     * expected one.
     */
    private Intent await(String broadcast) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty()) {
                Intent intent = received.remove(0);
                assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + broadcast);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(app);
    }

    /**
     * Builds a playlist with id "pl", folder "folder" and no tracks, expanded from four empty
     * arrays.
     */
    private static Playlist emptyPlaylist() {
        return new Playlist.PlaylistExpander("pl", "folder")
                .expand(new String[0], new String[0], new String[0], new String[0]).build();
    }

    /**
     * Makes the empty playlist current, then asks the service to expand it from the four resource
     * arrays and save it. The test expects EXPANDED first and SAVED second.
     */
    private void expandAndSave(String filename) throws Exception {
        PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        start(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("pl", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(filename, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void expandsFromResourcesSavesAndLoadsBack() throws Exception {
        expandAndSave("list.pl");
        assertEquals(PlaylistStatus.SAVED, status());
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(titles, PlaylistManager.getCurrentPlaylist().titles);
        // The expanded playlist is the same object that AudioService plays from, not a copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(app, "list.pl"));
        assertEquals("pl", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // After a load the status is FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(titles, loaded.titles);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_files), loaded.files);
        assertEquals("folder", loaded.folder);
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        start(PlaylistManager.createLoadIntent(app, "absent.pl"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename yields an ERROR broadcast carrying ERROR_LOADING, unlike a missing
        // file, which gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        start(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoading(app));

        expandAndSave("old.pl");
        // Sleeping 20 ms makes the saved file older than the 5 ms maximum age below, so the load
        // reports STALE.
        Thread.sleep(20);
        start(PlaylistManager.createLoadIntent(app, "old.pl")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception {
        // No playlist is current because setUp cleared it, so the save fails and no file is
        // written.
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.pl"));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(PlaylistManager.isSaving(app));
        assertFalse(app.getFileStreamPath("none.pl").exists());
    }

    @Test
    public void cancelStopsTheManagerAndLaterWork() throws Exception {
        expandAndSave("kept.pl");
        ServiceController<PlaylistManager> controller = start(action("CANCEL"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // After CANCEL stops the service, a later load command with start id 2 is turned down with
        // an ERROR broadcast and a CANCELLED_LOADING status.
        controller.withIntent(PlaylistManager.createLoadIntent(app, "kept.pl"))
                .startCommand(0, 2);
        await("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // These are the preferences the status queries read, so writing STATUS here sets what they
        // report.
        android.content.SharedPreferences prefs = app.getSharedPreferences(
                "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored status the reported status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as expanding, loading and saving all at once, while SAVING counts only
        // as saving.
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoading(app));
        assertTrue(PlaylistManager.isSaving(app));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertTrue(PlaylistManager.isSaving(app));
        assertFalse(PlaylistManager.isLoading(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }
}
