package com.fenrinex.music;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * @return True when the smallest screen width is at least 600dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
