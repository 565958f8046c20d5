/*
 * Keeps a map from audio URIs to locally cached files, starts background services to download,
 * load, save and update that map, and relays their results to the rest of the app as local
 * broadcasts. Requests arrive either as intent actions in onStartCommand or as direct calls
 * through the binder. Downloads go to FileDownloader, persistence goes to AudioCacheSaver and
 * AudioCacheLoader, and results for other cache files go to AudioCacheUpdater. Four nested
 * receivers are registered in onCreate and unregistered in onDestroy; they apply those services'
 * broadcasts to the shared cacheMap, the pendingUrls set and the activeDownloads count, and drop
 * the foreground notification once that count reaches zero. A map is placed in the static
 * cacheMaps registry under its file name before the saver or loader is started for that name, and
 * lastUpdateTime against lastSaveTime decides whether a save is due.
 */
package com.fenrinex.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi, so clients bound through ServiceBinder call the same public methods
 * that the intent actions in onStartCommand use.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the private preferences file that markNotFound writes to.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix joined to a cache file name to form its preference key; for example, key "a" is
     * stored as "notfound_a" with the value true.
     */
    private static final String NOT_FOUND_TAG = "notfound_";
    /**
     * Static, so it is shared by every instance of this service in the process. It is created
     * lazily by registerCacheMap, and getCacheMap treats null as an empty registry.
     * ConcurrentHashMap accepts no null keys or values, so a null map unregisters its key instead
     * of being stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that the current map belongs to, and empty until openCache sets it.
     * The save and load actions use it as their fallback file name, and each download is tagged
     * with it so that downloader broadcasts can be matched back to this map.
     */
    String currentFile = "";
    /**
     * A non-empty value is loaded as soon as the running save ends, either SAVED, CANCELLED or
     * ERROR. startLoader clears it when it starts that same name.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. It is set back to null, not left empty, once the last URI is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Number of download requests holding the foreground notification. Each download call that
     * gets past the isPending check adds one. Each finish, cancel, error or early exit removes
     * one, and the count is clamped at zero.
     */
    private int activeDownloads;
    /**
     * Stamped by every status change and after each load or merge; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Stamped only when the saver reports SAVED for the file in flight.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file the loader is working on, or empty. It stops the same file from being
     * loaded twice at once and lets loader broadcasts for other names be ignored.
     */
    private String loadingFileName;
    /**
     * Name of the file the saver is working on, or empty. It plays the same role for saves that
     * loadingFileName plays for loads.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.Listener listener;
    /**
     * Called by the map when a file delete finishes. Success is reported as a DELETED broadcast;
     * failure is reported as an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = (uri, path, deleted) -> {
        if (deleted)
            broadcastDeleted(uri, path);
        else
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * Field initializers run before onCreate, so a map exists from construction, but without a
     * status listener until onCreate attaches one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
    /**
     * Attached to whichever map is current. Stamping lastUpdateTime here is what makes
     * saveIfChanged see unsaved changes. It is attached only after onCreate has set
     * localBroadcastManager, which the broadcast below needs.
     */
    private AudioCacheApi.Listener statusListener = (uri, status) -> {
        lastUpdateTime = System.currentTimeMillis();
        // Broadcast
        Intent intent = new Intent();
        // The status is sent as the enum name, so a receiver can turn it back into a
        // CacheItem.Status with valueOf.
        intent.setAction("com.fenrinex.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrinex.music.extra.STATUS", status.name());
        intent.putExtra("com.fenrinex.music.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
        // Send to listener
        if (this.listener != null)
            listener.onStatusChanged(uri, status);
    };

    // Cache maps
    static int getDefaultCacheSize() {
        // Initial size handed to every AudioCacheMap created by this service.
        return 1024;
    }

    // Notifications
    private void showForegroundNotification(Notification notification) {
        // The count is raised before startForeground so that a later decrement in a receiver or in
        // hideForegroundNotification balances it. Every download uses the same notification id, so
        // concurrent downloads share one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void hideForegroundNotification() {
        // Undoes showForegroundNotification for a request that starts no download.
        activeDownloads--;
        // Clamping at zero stops an extra decrement from leaving a negative count, which would
        // delay stopForeground for later downloads.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    //region INITIALIZATION
    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcaster
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Device-specific initialization for Oreo and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // On top of IMPORTANCE_LOW, the channel is kept quiet: it is hidden from the lock
            // screen and has no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Creating a channel whose id already exists does not add a second channel, so running
            // this again is harmless.
            notificationManager.createNotificationChannel(channel);
        }

        // Set up cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Covers a map cleared by onDestroy or set to the shared EMPTY instance, so the
            // listener below always goes on a usable map.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // From here on, status changes are broadcast and mark the map as changed.
        cacheMap.statusListener = statusListener;

        // Configure intent filter for receiving notifications from downloader intent service
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenrinex.music.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenrinex.music.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenrinex.music.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenrinex.music.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenrinex.music.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Configure intent filter for receiving status from audio cache saver intent service
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenrinex.music.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenrinex.music.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenrinex.music.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The in-flight marker is reset along with the registration, so nothing left over can
            // block the first save.
            savingFileName = "";
        }

        // Configure intent filter for receiving status from audio cache loader intent service
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenrinex.music.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenrinex.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenrinex.music.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenrinex.music.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        // Configure intent filter for receiving status from audio cache updater intent service
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenrinex.music.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenrinex.music.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenrinex.music.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Unregister notification receiver
        if (downloaderReceiver != null) {
            // Fields are set to null after unregistering, so a later onCreate registers fresh
            // receivers.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache map
        saveIfChanged();

        // Clean up
        if (cacheMap != null) {
            // Listeners are detached, so a map still held in cacheMaps no longer calls back into a
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    //endregion

    //region OPERATION
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.fenrinex.music.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.fenrinex.music.AudioCache.action.SAVE_CACHE")) {
            // Save cache
            String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, fileName
            // stays empty and startSaver does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenrinex.music.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change has happened
            // since the last SAVED.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(fileName);

        } else if (action.equals("com.fenrinex.music.AudioCache.action.LOAD_CACHE")) {
            // Load cache
            String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // With merge false, an already registered map simply replaces the current one, and the
            // current map's entries are not carried over.
            openCache(fileName, false);

        } else if (action.equals("com.fenrinex.music.AudioCache.action.SET_ITEM")) {
            // Nothing to do

        } else if (action.equals("com.fenrinex.music.AudioCache.action.DOWNLOAD")) {
            // Download audio file
            String fileUri = intent.getStringExtra("com.fenrinex.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenrinex.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenrinex.music.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.fenrinex.music.extra.AUTOPLAY_INTENT");
            // The return value is dropped. Failures are visible only through the map status and
            // the broadcasts.
            download(fileUri, overwrite, autoplay, pendingIntent);

        } else if (action.equals("com.fenrinex.music.AudioCache.action.DELETE")) {
            // Delete cached file - does not remove the map entry
            String fileUri = intent.getStringExtra("com.fenrinex.music.extra.FROM_URI");
            deleteCachedFile(fileUri);
        }

        // Not sticky, so if the process is killed the service is not restarted just to run again
        // without an intent.
        return Service.START_NOT_STICKY;
    }
    //endregion

    //region PUBLIC METHODS
    public final CacheItem getItem(String key) {
        // Each accessor checks cacheMap because onDestroy sets it to null. After that, reads
        // return empty values and writes are dropped.
        return cacheMap != null ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    public final String getCachePath() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) cacheMap.setItemFlag(key, value);
    }

    public final void setItemSize(String key, int value) {
        if (cacheMap != null) cacheMap.setItemSize(key, value);
    }

    public final void setItemStatus(String key, int flags, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setItemStatus(key, flags, status);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * A plain download with no overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadFile(String fileUri) {
        return download(fileUri, false, false, null);
    }

    public final boolean deleteCachedFile(final String fileUri) {
        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            // Delete audio file if it exists
            if (StorageUtils.isAvailable() && cacheMap.isCached(fileUri)) {
                final String path = cacheMap.getFilePath(fileUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // DeleteFileTask runs the delete outside this call. The map entry is
                        // cleared only when its callback reports success, so a failed delete
                        // leaves the entry flagged as cached.
                        new DeleteFileTask(success -> {
                            if (success) {
                                cacheMap.setItemFlag(fileUri, false);
                                cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                                broadcastDeleted(fileUri, path);
                            } else {
                                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the flag and status are reset without a
                        // DELETED broadcast.
                        cacheMap.setItemFlag(fileUri, false);
                        cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // An empty name or an empty registry returns null, which openCache treats as "not loaded
        // yet".
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * A null map removes the key; an empty or null key is ignored.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(key, map);
            else
                cacheMaps.remove(key);
        }
    }

    /**
     * Records in preferences that the named cache file is absent or has been merged away. apply
     * writes to disk asynchronously and does not report failure.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_TAG + key, true);
                    editor.apply();
                }
            }
        }
    }
    //endregion

    //region PRIVATE METHODS
    private boolean hasUnsavedChanges() {
        // For example, a change stamped at 1000 with the last save at 900 gives true. A save
        // finishing at 1100 gives false until the next change.
        return lastUpdateTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // The current map is saved under currentFile, so nothing is written while currentFile
            // is empty.
            startSaver(currentFile, cacheMap);
        }
    }

    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0 && cacheMap != null) {
            // A save for a key already in flight is skipped. The saver receiver clears
            // savingFileName when SAVED, CANCELLED or ERROR arrives for that key.
            if (!key.equals(savingFileName)) {
                // The intent carries only the file name, so the map is registered under that name
                // first for the saver to find it. ContextCompat.startForegroundService uses
                // startForegroundService on Android O and later and plain startService below.
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Set key in cache map
                registerCacheMap(key, cacheMap);
                // Add key
                intent.putExtra("com.fenrinex.music.extra.FILENAME", key);
                savingFileName = key;
                // Start service
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or newly queued.
     * Returns false when there is no map, the URI is empty, or storage is unavailable. Every early
     * exit after the notification is shown calls hideForegroundNotification, so activeDownloads
     * counts only downloads actually started.
     */
    public final boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in flight returns before the notification is shown, so it adds nothing to
        // activeDownloads.
        if (isPending(fileUri)) return true;
        // Show notification
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        // Ensure valid cache map and uri
        if (cacheMap == null || fileUri == null || fileUri.length() <= 0) {
            hideForegroundNotification();
            return false;
        }
        // If URI already exists, don't download again
        if (!overwrite && cacheMap.isCached(fileUri)) {
            // Get path from map
            String path = cacheMap.getFilePath(fileUri);
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again.
            if (new File(path).exists()) {
                // Update status
                cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                // Broadcast
                broadcastAlreadyInCache(fileUri, path);
                hideForegroundNotification();
                return true;
            }
        }

        // Check for storage
        if (StorageUtils.isAvailable()) {
            // Update status to download queued
            cacheMap.setStatus(fileUri, CacheItem.Status.QUEUED);
            // Get output file name
            new File(cacheMap.getDirectory()).mkdirs();
            // The download target is the map's temp path. It is stored as the entry's file path
            // before the downloader starts, and the downloader is sent the path read back from the
            // map.
            String outFileName = cacheMap.getTempPath(fileUri);
            // Save in map
            cacheMap.setFilePath(fileUri, outFileName);

            // Start downloading
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.fenrinex.music.extra.FROM_URI", fileUri);
            String filePath = cacheMap.getFilePath(fileUri);
            intent.putExtra("com.fenrinex.music.extra.TO_PATH", filePath);
            intent.putExtra("com.fenrinex.music.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.fenrinex.music.extra.AUTOPLAY", autoplay);
            // Tags the download with the current map's file name. The receiver compares this tag
            // with currentFile to decide between updating this map directly and handing off to
            // AudioCacheUpdater.
            intent.putExtra("com.fenrinex.music.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.fenrinex.music.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null)
                intent.putExtra("com.fenrinex.music.extra.AUTOPLAY_INTENT", pendingIntent);
            // The overwrite argument only bypasses the cached check above; the downloader itself
            // is always sent false.
            intent.putExtra("com.fenrinex.music.extra.OVERWRITE", false);

            // Reject HTML responses
            ArrayList<String> types = new ArrayList<>();
            types.add("text/html");
            intent.putStringArrayListExtra("com.fenrinex.music.extra.UNACCEPTABLE_MIME_TYPES", types);

            // Started with plain startService, unlike the saver and updater, which use
            // startForegroundService.
            startService(intent);

            // Add to pending
            addPendingUrl(fileUri);
        } else {
            hideForegroundNotification();
            return false;
        }

        return true;
    }

    final boolean isPending(String fileUri) {
        // False for a null URI or when no download is in flight, because the set is null then.
        return pendingUrls != null && fileUri != null && pendingUrls.contains(fileUri);
    }

    final void broadcastErrorMessage(final String uri, final String message) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.fenrinex.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrinex.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenrinex.music.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with an empty FILE and no message, for failures not tied to a single URI, such as saver
     * or loader errors.
     */
    final void broadcastError() {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.fenrinex.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrinex.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load by cache file name, not by URI.
     */
    final void broadcastCancelled(final String key) {
        Intent intent = new Intent();
        intent.setAction("com.fenrinex.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrinex.music.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenrinex.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrinex.music.extra.FROM_URI", uri);
        intent.putExtra("com.fenrinex.music.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by deleteCachedFile and cacheListener, so both delete paths send the same broadcast.
     */
    final void broadcastDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenrinex.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrinex.music.extra.FROM_URI", uri);
        intent.putExtra("com.fenrinex.music.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into this map and for downloads the updater wrote to another cache
     * file.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenrinex.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrinex.music.extra.FROM_URI", uri);
        intent.putExtra("com.fenrinex.music.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge-and-delete, always with the loaded file's name.
     */
    final void broadcastLoaded(final String key) {
        Intent intent = new Intent();
        intent.setAction("com.fenrinex.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenrinex.music.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Pending downloads
    private void addPendingUrl(String fileUri) {
        // Created on first use and set back to null by the receivers once it empties.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fileUri);
    }

    /**
     * Built once and reused. Progress updates rewrite its content text and progress, so later
     * notifications start from those values unless they are reset.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * If fileName is registered, that map becomes current and gets this service's listeners.
     * Otherwise a fresh empty map is registered and the loader is started to fill it. currentFile
     * switches to fileName in both cases. When a load completes, the receiver calls this with
     * merge true, so entries added to the placeholder meanwhile are merged into the loaded map.
     */
    final void openCache(final String fileName, boolean merge) {
        // Check cache map
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // Create new map
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cacheMap.statusListener = statusListener;
            // Registered before the loader starts. When LOADED arrives, openCache looks the name
            // up in cacheMaps again and switches to whatever map is registered there.
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // Set listeners
            map.deleteListener = cacheListener;
            map.statusListener = statusListener;
            // Check if anything needs to be merged
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            // Switch to new cache map
            cacheMap = map;
        }
        currentFile = fileName;
    }

    /**
     * Skipped for an empty name or while a load of the same name is already running.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // Start loader
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenrinex.music.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Remove from queue
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }
    //endregion

    //region NESTED TYPES
    //region FileDownloaderReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Applies downloader broadcasts to the current map. A broadcast is acted on when its
         * AUDIO_CACHE_FILENAME equals currentFile or its URI is already an entry of this map. The
         * finish, cancel and error branches also drop the URI from pendingUrls and release one
         * activeDownloads slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.fenrinex.music.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the map that is still current. A download
            // tagged with another file name can still update this map if the URI is an entry here.
            boolean currentCache = (fileName != null && fileName.equals(currentFile));

            // The branches are separate if blocks, but each compares the same action string, so at
            // most one of them runs.
            if ("com.fenrinex.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // File download has started - obtain url and path for comparison with cache map
                String url = intent.getStringExtra("com.fenrinex.music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        String filePath = intent.getStringExtra("com.fenrinex.music.extra.TO_PATH");
                        // Update status
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Add to pending list if not there
                        addPendingUrl(url);
                        // Broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenrinex.music.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fenrinex.music.extra.FROM_URI", url);
                        broadcast.putExtra("com.fenrinex.music.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }

            }

            if ("com.fenrinex.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File download has finished - obtain url and path for comparison with cache map
                String url = intent.getStringExtra("com.fenrinex.music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        String filePath = intent.getStringExtra("com.fenrinex.music.extra.TO_PATH");
                        // Update cache map
                        cacheMap.setItemFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // Perform autoplay by sending pending intent
                        if (intent.getBooleanExtra("com.fenrinex.music.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.fenrinex.music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Remove from pending list
                        boolean updateList = currentCache || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Broadcast
                        broadcastDownloaded(url, filePath);
                        // Stop foreground task
                        if (updateList) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update caches based on file name
                    if (!currentCache) {
                        String path = intent.getStringExtra("com.fenrinex.music.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent updateIntent = new Intent("com.fenrinex.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Add all extras that were passed to the intent
                            updateIntent.putExtras(intent.getExtras());
                            // Add specific items that updater is expecting
                            updateIntent.putExtra("com.fenrinex.music.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.fenrinex.music.extra.KEY", url);
                            updateIntent.putExtra("com.fenrinex.music.extra.PATH", path);
                            // Start service
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.fenrinex.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // File download progress changed - obtain url and path for comparison with cache map
                String url = intent.getStringExtra("com.fenrinex.music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        long bytesRead = intent.getLongExtra("com.fenrinex.music.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.fenrinex.music.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.fenrinex.music.extra.TO_PATH");
                        String displayName = "";
                        if (filePath != null) {
                            // The display name is the text after the last '/' or, if there is
                            // none, after the last '\'. For example, "/x/cache/song.mp3" gives
                            // "song.mp3", and a path with neither separator is shown whole.
                            int index = filePath.lastIndexOf('/');
                            if (index < 0)
                                index = filePath.lastIndexOf('\\');
                            displayName = (index >= 0) ? filePath.substring(index + 1) : filePath;
                        }
                        // Byte counts are cast to int for setProgress. When TOTAL_BYTES is absent,
                        // both values are 0, and Android then shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) bytesRead, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.fenrinex.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // File download was cancelled - obtain url for comparison with cache map
                String url = intent.getStringExtra("com.fenrinex.music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        // Update cache map
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        // Only a download counted for this map releases a slot, which keeps
                        // activeDownloads in step with the increments made in download.
                        if (currentCache || isPending(url)) {
                            // Remove from pending list
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            // Stop foreground
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.fenrinex.music.FileDownloader.broadcast.ERROR".equals(action)) {
                // File download has finished with error - obtain url for comparison with cache map
                String url = intent.getStringExtra("com.fenrinex.music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        // Update cache map
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        // Broadcast
                        String message = intent.getStringExtra("com.fenrinex.music.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded when present. Otherwise the
                        // generic broadcastError with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenrinex.music.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.fenrinex.music.extra.FILE", url);
                            broadcast.putExtra("com.fenrinex.music.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        // Same pending and count bookkeeping as the cancel branch, so a failed
                        // download also lets the notification go.
                        if (currentCache || isPending(url)) {
                            // Remove from pending list
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            // Stop foreground
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheUpdaterReceiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads written into another cache file's map.
         * Only keys still pending here release an activeDownloads slot; a SAVED result is
         * broadcast as DOWNLOADED either way.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenrinex.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.fenrinex.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.fenrinex.music.extra.PATH");

                    // Perform autoplay by sending pending intent
                    if (intent.getBooleanExtra("com.fenrinex.music.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.fenrinex.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Check for pending item
                    boolean updateList = isPending(key);
                    if (updateList) {
                        // Remove from pending list
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        // Stop foreground task
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenrinex.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.fenrinex.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update sends no broadcast; it only releases the pending entry
                    // and its slot.
                    boolean updateList = isPending(key);
                    if (updateList) {
                        // Remove from pending list
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Stop foreground task
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenrinex.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.fenrinex.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An updater error is handled like a cancel, with no error broadcast.
                    boolean updateList = isPending(key);
                    if (updateList) {
                        // Remove from pending list
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Stop foreground task
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheSaverReceiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Applies saver results only for the file in flight, matched against savingFileName. Each
         * outcome clears savingFileName so the next save can start, and then starts any queued
         * load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenrinex.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped only on SAVED, so a cancelled or failed save leaves
                    // hasUnsavedChanges true and the next save still runs.
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenrinex.music.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenrinex.music.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Flag as no longer saving
                    savingFileName = "";
                    // Check for queue
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader already clears queuedFileName when it starts that name;
                        // clearing it here also covers a load that was skipped because it was
                        // already running.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.fenrinex.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
                // A CANCELLED for another name is ignored, so the save in flight keeps its marker.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast
                    broadcastCancelled(fileName);
                    // Flag as no longer saving
                    savingFileName = "";
                    // Check for queue
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.fenrinex.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
                // The error is broadcast without a file name or message.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast
                    broadcastError();
                    // Flag as no longer saving
                    savingFileName = "";
                    // Check for queue
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheLoaderReceiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Applies loader results. A normal load opens the file as the current map. A
         * merge-and-delete load folds the current map into the loaded one, deletes the loaded file
         * and flags it as not found. Errors and cancels are matched against loadingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenrinex.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // If listed for merge, merge and delete file
                    if (intent.getBooleanExtra("com.fenrinex.music.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = false;
                        // Check cache map
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                // Set listeners
                                map.deleteListener = cacheListener;
                                map.statusListener = statusListener;
                                // Check if anything needs to be merged
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                // Switch to new cache map
                                cacheMap = map;

                                // Store current cache to registered key
                                registerCacheMap(currentFile, cacheMap);
                                // Delete file
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(success -> {
                                    }).execute(path);
                                }
                                // Flag as "not found"
                                markNotFound(AudioCacheService.this, fileName);
                                // Remove from registered maps
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                mergedAndDeleted = true;
                            }
                        }
                        // Nothing is stamped or broadcast when the loaded map was not registered
                        // or named the current file.
                        if (mergedAndDeleted) {
                            // Stamped so that the next save writes the merged map under
                            // currentFile.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Only a load for the file that is still current is opened; the loader
                        // service is not touched here.
                        if (fileName.equals(currentFile)) {
                            // Open cache, and allow previously loaded stuff to merge
                            openCache(fileName, true);
                            // Remove from queue
                            if (fileName.equals(queuedFileName)) queuedFileName = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Flag as no longer loading
                            loadingFileName = "";
                        }

                    }
                }
            } else if ("com.fenrinex.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
                // A cancel for another name is ignored, so a newer load keeps its marker.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    // Flag as no longer loading
                    loadingFileName = "";
                }
            } else if ("com.fenrinex.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
                // If listed for merge, only flag the file
                if (intent.getBooleanExtra("com.fenrinex.music.extra.MERGE_AND_DELETE", false)) {
                    // Flag as "not found"
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // A FILE_NOT_FOUND for the normal load in flight is reported as a generic
                    // error.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Broadcast error
                        broadcastError();
                        // Flag as no longer loading
                        loadingFileName = "";
                    }
                }
            } else if ("com.fenrinex.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
                // Errors while merging are ignored
                if (!intent.getBooleanExtra("com.fenrinex.music.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast error
                    broadcastError();
                    // Flag as no longer loading
                    loadingFileName = "";
                }
            }
        }
    }
    //endregion
    //endregion
}
