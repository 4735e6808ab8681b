/*
 * Gives the File for a named folder in internal file storage or in external cache storage.
 */
package com.yy.base.utils.filestorage;

import java.io.File;

public interface IFileStorage {

    File getInternalFileDir(String uniqueDirName);

    File getExternalCacheDir(String uniqueDirName);
}
