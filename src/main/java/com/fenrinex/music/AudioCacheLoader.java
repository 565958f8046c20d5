/*
 * Loads a saved cache map on the IntentService worker thread. The file of the given name in the
 * app's private files is read into a new map sized by AudioCacheService.getDefaultCacheSize(),
 * handed to AudioCacheService.registerCacheMap under that name, and the outcome goes out as a
 * local broadcast. The cancel flag from onDestroy is checked only once the read has finished, so a
 * load cut short by destroy is read but never registered.
 */
package com.fenrinex.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files and registers the map under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the FILENAME and
 * MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.fenrinex.music.AudioCacheLoader.broadcast.";
    /**
     * Set on the main thread in onDestroy and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fenrinex.music.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.readFrom(file);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(fileName, map);
                    result = "LOADED";
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenrinex.music.extra.FILENAME", fileName);
        broadcast.putExtra("com.fenrinex.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fenrinex.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
