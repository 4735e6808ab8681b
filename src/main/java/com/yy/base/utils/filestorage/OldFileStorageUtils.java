/*
 * Resolves storage directories the legacy way, and is meant to be subclassed within its package. A
 * static helper gives a folder named after the app package at the root of external storage. The
 * instance methods choose between the internal and external directory for a given name, through
 * getInternalFileDir and getExternalCacheDir declared outside this class. getDirAndCreate wraps
 * that lookup and tries to create the directory if it does not exist yet.
 */
package com.yy.base.utils.filestorage;

import android.os.Environment;

import com.yy.base.env.ConstDef;
import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.utils.StringUtils;

import java.io.File;

/**
 * <p>旧的文件存储器的相关方法</p>
 */

/* package */ abstract class OldFileStorageUtils implements IFileStorage {

    public static final String TAG = "OldFileStorageUtils";

    /**
     * 获取外部目录路径
     *
     * @return 外部文件路径
     * @deprecated
     */
    @Deprecated
    public static File getOldExternalCacheDir() {
        // An empty or null package name falls back to ConstDef.DEFAULT_PACKAGE_NAME, so the path
        // never ends in a bare separator.
        String packageName = RuntimeContext.sPackageName;
        if (StringUtils.isEmpty(packageName)) {
            packageName = ConstDef.DEFAULT_PACKAGE_NAME;
        }
        //外部缓存路径
        return new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + packageName);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public File getDir(boolean useSystemInternalDir, String uniqueDirName) {
        // The systemBack flag is only logged. It does not change which directory is chosen.
        return getDir(useSystemInternalDir, uniqueDirName, true);
    }

    /**
     * @deprecated
     */
    @Deprecated
    private File getDir(boolean useSystemInternalDir, String uniqueDirName, boolean systemBack) {
        MLog.debug(TAG, String.format("getDir,  internal =  %s , uniqueDirName= %s, useBack = %s",
                useSystemInternalDir,
                uniqueDirName, systemBack));
        // 强制使用内存卡
        if (RuntimeContext.sIsDebuggable && StringUtils.equal(uniqueDirName, ConstDef.LOG_DIR)) {
            // In a debuggable build, asking for ConstDef.LOG_DIR with internal=true still returns
            // the external directory.
            useSystemInternalDir = false;
        }

        if (useSystemInternalDir) {
            return getInternalFileDir(uniqueDirName);
        } else {
            //外部缓存路径
            return getExternalCacheDir(uniqueDirName);
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public File getDirAndCreate(boolean useSystemInternalDir, String uniqueDirName) {
        return getDirAndCreate(useSystemInternalDir, uniqueDirName, true);
    }

    /**
     * NOTE： 增加创建目录的功能
     *
     * @deprecated
     */
    @Deprecated
    /* package */
    File getDirAndCreate(boolean useSystemInternalDir, String uniqueDirName, boolean systemBack) {
        File dir = getDir(useSystemInternalDir, uniqueDirName, systemBack);
        if (dir == null) {
            // A null from the underlying lookup is passed straight back, with no creation attempt.
            return null;
        }
        if (!dir.exists()) {
            // mkdirs also creates missing parent directories. A failure is only logged, and the
            // directory is still returned, so callers may receive one that does not exist.
            boolean mkdir = dir.mkdirs();
            if (mkdir) {
                //nothing we need.
            } else {
                MLog.error(TAG, "Can't create dir: " + dir.getAbsolutePath());
            }
        }
        return dir;
    }
}
