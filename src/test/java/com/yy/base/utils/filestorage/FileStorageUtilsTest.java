/*
 * Tests which folders FileStorageUtils hands out under scoped storage and under legacy external
 * storage. It also asserts the SdkVersionUtils checks that choose between the two. tearDown
 * restores sIsDebuggable because one test turns it on.
 */
package com.yy.base.utils.filestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.yy.base.TestHost;
import com.yy.base.env.ConstDef;
import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.SdkVersionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * FileStorageUtils, and the SdkVersionUtils checks it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStorageUtilsTest {

    private Application app;
    private final FileStorageUtils storage = FileStorageUtils.getInstance();

    @Before
    public void setUp() {
        app = TestHost.start();
    }

    @After
    public void tearDown() {
        RuntimeContext.sIsDebuggable = false;
    }

    @Test
    public void scopedStorageGivesAppFolders() {
        assertTrue(SdkVersionUtils.hasKitKat());
        // Robolectric's default SDK reports scoped storage, so the app's own folders are used.
        assertTrue(SdkVersionUtils.hasScopedStorage());
        // An internal request maps to a child of the files dir.
        assertEquals(new File(app.getFilesDir(), "data"), storage.getDir(true, "data"));
        // An external request maps to a child of the external cache dir, and this call also
        // creates that folder.
        File external = storage.getDirAndCreate(false, "cache");
        assertEquals(new File(app.getExternalCacheDir(), "cache"), external);
        assertTrue(external.isDirectory());

        // In a debuggable build, the log folder is moved to the external cache dir even when
        // internal storage is asked for.
        RuntimeContext.sIsDebuggable = true;
        assertEquals(new File(app.getExternalCacheDir(), ConstDef.LOG_DIR), storage.getDir(true, ConstDef.LOG_DIR));
    }

    @Test
    public void legacyStorageUsesPackageFolderOnExternalStorage() {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        assertFalse(SdkVersionUtils.hasScopedStorage());
        String root = Environment.getExternalStorageDirectory().getPath();
        // Under legacy storage, the path is the external storage root, then the package name, then
        // the requested name.
        assertEquals(new File(root + File.separator + app.getPackageName(), "cache"), storage.getDir(false, "cache"));

        // An empty package name makes the old cache path fall back to
        // ConstDef.DEFAULT_PACKAGE_NAME.
        RuntimeContext.sPackageName = "";
        assertEquals(new File(root + File.separator + ConstDef.DEFAULT_PACKAGE_NAME),
                FileStorageUtils.getOldExternalCacheDir());
    }
}
