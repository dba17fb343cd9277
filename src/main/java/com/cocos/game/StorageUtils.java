/*
 * Reports total and free bytes of primary external storage and converts byte counts to whole
 * gibibytes. Both size methods return 0 unless the storage state is MEDIA_MOUNTED.
 */
package com.cocos.game;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class StorageUtils {

    // 字节转换为GB（取整）
    public static int formatSize(long sizeB) {
        if (sizeB <= 0) {
            return 0;
        }
        Log.d("INIT_NATICE_INFO", "size:" + sizeB);
        int GB_SIZE = 1024 * 1024 * 1024;
        // Multiplying by 1.0 makes this a double division, and the cast truncates. For example,
        // 4,096,000,000 bytes divided by 1,073,741,824 is about 3.81, which gives 3.
        return (int)(sizeB / (GB_SIZE * 1.0));
    }

    public static long getExternalTotalSize() {
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSizeLong();
            long totalBlocks = statFs.getBlockCountLong();
            // Total bytes equal the block size times the block count, for example 4096 times
            // 1,000,000, which is 4,096,000,000.
            return blockSize * totalBlocks;
        }
        return 0;
    }
    public static long getExternalAvailableSize() {
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            return blockSize * availableBlocks;
        }
        return 0;
    }

    public static boolean isExternalStorageAvailable() {
        // A read-only mount reports a different state, so it counts as unavailable here.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
