package com.evvivo.common.files.internal;

import android.content.Context;

import java.io.File;

/**
 * The SDK's cache lives in its own folder inside the app's cache directory.
 */
public class FileManager {
    private static final String CACHE_DIRECTORY_NAME = "evvivo";

    private final Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    private static File cacheDirectory(Context context) {
        return new File(context.getCacheDir(), CACHE_DIRECTORY_NAME);
    }

    /**
     * Created on first use.
     */
    public File getCacheDirectory() {
        File directory = cacheDirectory(context);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public void clearCache() {
        clearCacheDirectory(context);
    }

    /**
     * Deletes everything inside the cache directory and keeps the directory itself.
     */
    public static void clearCacheDirectory(Context context) {
        deleteContents(cacheDirectory(context));
    }

    public static File getInternalStorageDirectory(Context context) {
        return context.getFilesDir();
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }
}
