package com.fenrinex.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * The ACTION_ and BROADCAST_ names share the prefix returned by getActionPrefix(); the EXTRA_
     * keys below use a shorter prefix and do not match it.
     */
    private static final String ACTION_LOAD = "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED =
            "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenrinex.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.fenrinex.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenrinex.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenrinex.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenrinex.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenrinex.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.fenrinex.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenrinex.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fenrinex.music.PlaylistManager.extra.STATUS";

    /**
     * Reference to the current playlist, set if a playlist is loaded or expanded.
     */
    private static Playlist currentPlaylist;

    // The helper objects for saving/loading and expanding the Playlist.
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Flag to be set asynchronously, if the user requests the PlaylistManager to stop work.
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The shared-preferences file to be used to store any flags/status which need to be read by other
    // classes and components, but which are not passed back in Intents.
    private static final String PLAYLIST_MANAGER_PREFS_FILE =
            "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager";

    // A shared-preferences key to be used to write basic Status of processing - e.g. "STATUS".
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    public PlaylistManager() {
        // IntentService uses this name for its worker thread. Intents are handled one at a time,
        // in arrival order.
        super("PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the Intent to be used for loading a Playlist.
     *
     * @param context Context needed to instantiate Intent.
     * @param filename The serialization file from which to load the playlist.
     * @return Intent for the load request.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent falls back
        // to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No age limit.
        return intent;
    }

    /**
     * Returns a Playlist for the specified serialization file.
     *
     * If the serialization file specified is too old, the function will return null.
     * The status is set to an appropriate value on success and on error.
     *
     * @param filename Pathname of the playlist's serialization file.
     * @param maxAgeMillis Max age (NOW - timestamp) of the playlist we can reuse, in milliseconds;
     *                     0 or less disables the age check.
     * @return A Playlist loaded from the specified filename, if it meets the criteria.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it from the main thread.
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;

        try {
            long nowMillis = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A result is only used once the store has finished and is not FAILED. If it is
            // FAILED, the status is ERROR_LOADING.
            if (!playlistStore.isActive()
                    && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                // A negative age means the timestamp lies in the future. With a limit, that
                // counts as STALE. Example: limit 86400000, saved 90000000 ms ago, so the age
                // is over the limit and the status is STALE.
                long recordAgeMillis = nowMillis - playlistStore.timestamp;
                if (maxAgeMillis > 0
                        && (recordAgeMillis < 0 || recordAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Runs before the LOADED broadcast and before currentPlaylist is replaced.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gets the current status of the Playlist processing/expanding.
     *
     * @param context ContextWrapper used to open the shared preferences.
     * @return PlaylistStatus object indicates the current status of the Playlist processing.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Default value.

        // Read the status the service stored in its shared preferences.
        SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE,
                Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(pref.getString(
                        PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gets the prefix of this service's names.
     * @return String with the "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager." prefix.
     */
    public static String getActionPrefix() {
        // Only the ACTION_ and BROADCAST_ names start with this prefix, not the EXTRA_ keys.
        return "com.fenrinex.music.Audioplayer_1581006182_c92d5e005d.PlaylistManager.";
    }

    /**
     * Sets the current Playlist.
     *
     * @param playlist The new Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the given destination.
     * @param playlist Playlist to be saved.
     * @param filename Pathname to where to the playlist will be saved/serialized.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input ends with ERROR_SAVING and an error broadcast, so callers always
        // hear back.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the store exists, so that onDestroy sees SAVING and leaves the store work
        // running.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the processing/expanding and writes it to the shared preferences.
     *
     * @param status A PlaylistStatus value indicating current state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_MANAGER_PREFS_STATUS, status);
    }

    /**
     * Broadcasts an Intent notifying that the Playlist was saved.
     *
     * @param filename The file the playlist was saved to.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status as a Key/Value pair in the PlaylistManager shared preferences file.
     *
     * @param key The key to store the status under.
     * @param status A PlaylistStatus object indicating the current status of the Playlist processing.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an Intent notifying that an error occurred, with the current status.
     *
     * @param filename Playlist filename, or null to leave it out.
     * @param playlistId PlaylistID, or null to leave it out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current Playlist.
     *
     * @return The last loaded or expanded Playlist, or null if none was set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance of this
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether a Playlist is loading or being expanded.
     *
     * @param context The context used to read the status.
     * @return True if loading/expanding, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the Playlist is being saved or expanded.
     *
     * @param context The context used to read the status.
     * @return True if saving/expanding, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through LocalBroadcastManager and reach only receivers in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy
     *
     * Cancels any store or expander work still in progress; store work is left alone
     * while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, while pending or running loads are.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && ((playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING)
               || (playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING))) {
                // The store is cancelled by setting its state directly. The expander is cancelled
                // through cancel().
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
           || (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // sends 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // If a store or expander is still active after loadPlaylist returns, its work was
            // interrupted, and the load is reported as cancelled.
            if (cancelled || (playlistStore != null && playlistStore.isActive())
                    || (playlistExpander != null && playlistExpander.isActive())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Notify that the playlist was loaded.
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers calling getCurrentPlaylist get the
                // new playlist.
                setCurrentPlaylist(playlist);
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(playlistIntent);
            } else {
                // No playlist was loaded; the reason is in the current status.
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                playlistIntent.putExtra(EXTRA_STATUS, status.name());
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.playlistId;

            // Extract extras with details to expand Playlist.
            final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename passes this test, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !("".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
            } else {
                // Expand the playlist with the track arrays from the resources.
                Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                    String[] files = res.getStringArray(filesRes);
                    String[] titles = res.getStringArray(titlesRes);
                    String[] descriptions = res.getStringArray(descRes);
                    String[] trackTypes = res.getStringArray(typesRes);
                    playlistExpander.dirName = playlist.dirName;
                    playlistExpander.titlesPath = playlist.titlesPath;
                    playlistExpander.filesPath = playlist.filesPath;
                    playlistExpander.descriptionsPath = playlist.descriptionsPath;
                    expanded = playlistExpander.expand(files, titles, descriptions,
                            trackTypes).build();
                }
            }

            // If the expander is still active after expand() returns, it was cancelled from
            // onStartCommand or onDestroy.
            if (playlistExpander != null && playlistExpander.isActive()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                // The Playlist was expanded correctly.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which also becomes currentPlaylist.
                AudioService.onPlaylistExpanded(expanded);

                // Let's notify the Controller about the op.
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_EXPANDED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers see the expanded playlist.
                setCurrentPlaylist(expanded);
                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                broadcastManager.sendBroadcast(playlistIntent);

                // Check if we're saving the new playlist.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                // The Playlist was not expanded correctly.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds. If none is set, the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }

    /**
     * onStartCommand
     *
     * On a cancel request, flags the service as cancelled, cancels the store and expander work
     * and stops the service.
     *
     * @param intent An initialized Intent for the PlaylistManager.
     * @param flags Start flags.
     * @param startId PlaylistManager startId.
     * @return Status of the PlaylistManager
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled here on the main thread because onHandleIntent only sees an
                // intent after the ones before it are done. The flag is never cleared for this
                // service instance.
                cancelled = true;

                // Cancel the store and expander work.
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, which does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
