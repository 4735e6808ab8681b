package com.yy.base.utils.filestorage;

import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.SdkVersionUtils;

import java.io.File;

/**
 * Folders of the app's own files: internal ones under its files dir, external ones under its
 * external cache dir, or with legacy storage under {@link #getOldExternalCacheDir()}.
 */
public class FileStorageUtils extends OldFileStorageUtils {

    /**
     * Created when the class loads and shared by every caller.
     */
    private static final FileStorageUtils sInstance = new FileStorageUtils();

    public static FileStorageUtils getInstance() {
        return sInstance;
    }

    @Override
    public File getInternalFileDir(String uniqueDirName) {
        // Only builds the File; the directory is not created here.
        return new File(RuntimeContext.sApplicationContext.getFilesDir(), uniqueDirName);
    }

    @Override
    public File getExternalCacheDir(String uniqueDirName) {
        // getExternalCacheDir gives null when shared storage is unavailable. new File(null, name)
        // then yields a bare relative path.
        File root = SdkVersionUtils.hasScopedStorage()
                ? RuntimeContext.sApplicationContext.getExternalCacheDir() : getOldExternalCacheDir();
        return new File(root, uniqueDirName);
    }
}
