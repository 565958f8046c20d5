/*
 * Keeps the audio cache's bookkeeping in an access-ordered LinkedHashMap from uri key to
 * CacheItem, guarded by this object's monitor. Getters never add entries, while setters create an
 * empty item on first use. Adding a key past the size limit pushes out the least recently accessed
 * entry and deletes its file, and status changes notify statusListener outside the lock. writeTo
 * and readFrom store a count, then key, path, flags, size and status name for each entry.
 */
package com.fenrinex.music;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded map of uri to cache item. The least recently used entry is pushed out past the
 * size, and its file is deleted.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    /**
     * Both are read outside the lock, and each use copies the field to a local before the null
     * check.
     */
    public volatile AudioCacheApi.Listener statusListener;
    public volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The final true orders entries by access, so get as well as put marks an entry recently
        // used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size)
                    return false;
                String path = eldest.getValue().path;
                File file = new File(path);
                // With an empty path only the entry is dropped; the listener hears of existing
                // files only, with deleted false when File.delete fails.
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                        listener.onDelete(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Lookup-or-create for the setters, all of which hold the lock. Adding the item may evict
     * another entry, and in a zero-size map it evicts the new item itself.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Unknown keys get a fresh item that is not stored: the result is never null, but changes to
     * it are lost.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getCacheItem(key).isCached();
    }

    public synchronized String getFilePath(String key) {
        return getCacheItem(key).path;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    /**
     * @return The name the key's file takes in the cache folder: a hash of the uri and its last
     * path segment.
     */
    public String getFileName(String key) {
        // For example, 'a b.mp3' becomes 'a_b.mp3' after the key's hashCode written as eight hex
        // digits; a key ending in '/' gives an empty name part.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    public String getDirectory() {
        if (!StorageUtils.isAvailable())
            return "";
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * @return The path in the cache folder that a download of the key is written to.
     */
    public String getTempPath(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        CacheItem item = item(key);
        item.flags = cached ? item.flags | CacheItem.FLAG_CACHED : item.flags & ~CacheItem.FLAG_CACHED;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Replaces all flags, unlike setItemFlag; the listener runs after the lock is released.
     */
    public void setItemStatus(String key, int flags, CacheItem.Status status) {
        synchronized (this) {
            item(key).flags = flags;
        }
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheApi.Listener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Copies every entry of the other map into this one, replacing those with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Snapshots the other map under its own lock so both locks are never held at once;
            // surplus entries then evict this map's eldest entries, deleting their files.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.flags);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
            }
        }
    }

    public synchronized void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The map is not cleared first: existing keys are overwritten and others kept, and
            // more records than the size limit evict the earliest ones read, deleting their files.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.flags = in.readInt();
                item.size = in.readInt();
                // An unknown status name throws, keeping the records read so far.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
        }
    }
}
