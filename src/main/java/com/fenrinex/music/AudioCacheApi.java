package com.fenrinex.music;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on the audio cache service.
 */
public interface AudioCacheApi {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCachePath();

    void setItemFlag(String key, boolean value);

    void setItemSize(String key, int value);

    void setItemStatus(String key, int flags, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    boolean downloadFile(String fileUri);

    boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteCachedFile(String fileUri);

    /**
     * Told of every status change of a cache item.
     */
    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
