package com.evtevan.navigation.util;

import android.os.StatFs;

import java.util.Locale;

/**
 * Sizes of storage locations and their text form. Sizes are in bytes.
 */
public final class FileSizeFormatter {

    private FileSizeFormatter() {
    }

    /**
     * Bytes free for the app at the given path, 0 when the path is empty or cannot be read.
     */
    public static long getFreeSpace(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0L;
        }
    }

    /**
     * Size in bytes of the storage holding the given path, 0 when the path cannot be read.
     */
    public static long getTotalSpace(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (IllegalArgumentException e) {
            return 0L;
        }
    }

    /**
     * Bytes as gigabytes with one decimal, "-" for a negative (unknown) size.
     */
    public static String formatGigabytes(long bytes) {
        if (bytes < 0) {
            return "-";
        }
        return String.format(Locale.getDefault(), "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Bytes in the largest unit (B, KB, MB, GB) that keeps the number at 1 or more. whole drops
     * the decimal; si counts in steps of 1000 instead of 1024.
     */
    public static String formatSize(long bytes, boolean whole, boolean si) {
        int step = si ? 1000 : 1024;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= step && unit < units.length - 1) {
            value /= step;
            unit++;
        }
        if (unit == 0 || whole) {
            return String.format(Locale.getDefault(), "%d %s", Math.round(value), units[unit]);
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }
}
