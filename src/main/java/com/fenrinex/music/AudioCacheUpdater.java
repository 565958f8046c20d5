/*
 * Records a finished download in a cache map file on a foreground worker. It edits the map that
 * AudioCacheService has registered under the file name, so the in-memory map matches the saved
 * file. When no map is registered, it reads the file into a new default-sized map, or starts empty
 * when the file is absent. The item then gets its path, cached flag and DOWNLOADED status, and the
 * whole map is written back.
 */
package com.fenrinex.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache map file
 * AUDIO_CACHE_FILENAME (the registered map, else the one read from the file) and saves that file.
 * Broadcasts SAVED, CANCELLED or ERROR with the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.fenrinex.music.AudioCacheUpdater.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Offset 2 keeps this foreground notification's id apart from the saver's offset 1.
        startForeground(R.id.audio_download_notification + 2, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with any other action are dropped with no broadcast.
        if (!"com.fenrinex.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.fenrinex.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenrinex.music.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists())
                    map.readFrom(file);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setFilePath(key, intent.getStringExtra("com.fenrinex.music.extra.PATH"));
                map.setItemFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, come back on the broadcast.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
