package com.fenrinex.music;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * @return True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
