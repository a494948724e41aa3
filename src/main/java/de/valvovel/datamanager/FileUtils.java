/*
 * Static helpers for paths and storage space. They make absolute paths relative to a base
 * directory, query free and total bytes of the internal data volume and of external storage, and
 * turn byte counts into short labels such as "4MB". The external queries return the ERROR sentinel
 * instead of a size whenever external storage is not mounted.
 */
package de.valvovel.datamanager;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

final class FileUtils {
    private static final String TAG = FileUtils.class.getCanonicalName();

    private FileUtils() {}

    /**
     * Strips the base directory plus one "/" from each path and keeps iteration order. For
     * example, base /data/x/ and file /data/x/a/b.json give "a/b.json", while a file outside the
     * base keeps its full absolute path.
     */
    static List<String> makeFilenamesRelativeTo(Collection<File> collection, File relativeTo) {
        String prefix = FilenameUtils.normalizeNoEndSeparator(relativeTo.getAbsolutePath()) + "/";

        List<String> outList = new ArrayList<>();
        for (File file : collection) {
            String path = file.getAbsolutePath();
            outList.add(path.startsWith(prefix) ? path.substring(prefix.length()) : path);
        }
        return outList;
    }

    /**
     * Long.MIN_VALUE can never be a real byte count, so callers can compare against it to detect
     * an unmounted volume.
     */
    public final static long ERROR = Long.MIN_VALUE;

    public static boolean externalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableMemorySizeForDirectory(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // Below API 18 only the int-based block getters exist, so the size is block size times
        // free blocks, held in longs before multiplying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return blockSize * availableBlocks;
        } else {
            return stat.getAvailableBytes();
        }
    }

    public static long getAvailableInternalMemorySize() {
        File dir = Environment.getDataDirectory();
        return getAvailableMemorySizeForDirectory(dir);
    }

    public static long getTotalInternalMemorySize() {
        File dir = Environment.getDataDirectory();
        return new StatFs(dir.getPath()).getTotalBytes();
    }

    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File dir = Environment.getExternalStorageDirectory();
            return getAvailableMemorySizeForDirectory(dir);
        } else {
            return ERROR;
        }
    }

    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File dir = Environment.getExternalStorageDirectory();
            return new StatFs(dir.getPath()).getTotalBytes();
        } else {
            return ERROR;
        }
    }

    /**
     * Divides by 1024 up to three times with integer division, so values round down: 5,000,000
     * bytes becomes 4882 KB, then "4MB". The digits then get the default locale's grouping
     * separator every three places from the right, so 1,048,000 bytes gives 1023 KB, shown as
     * "1,023KB" in an English locale. Counts under 1024 get no suffix.
     */
    public static String formatSize(long bytes) {

        String suffix = null;
        long size;

        if (bytes >= 1024) {
            suffix = "KB";
            size = bytes /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = "GB";
                    size /= 1024;
                }
            }
        } else {
            size = bytes;
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        int commaOffset = resultBuffer.length() - 3;
        final char groupingSeparator = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, groupingSeparator);
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }
}
