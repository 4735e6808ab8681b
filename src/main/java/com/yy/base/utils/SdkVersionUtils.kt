/*
 * Answers Android platform-version questions: whether scoped storage applies, and whether the
 * device runs KitKat or newer.
 */
package com.yy.base.utils

import android.os.Build
import android.os.Environment
import androidx.annotation.RequiresApi
import kotlin.jvm.JvmStatic

object SdkVersionUtils {
    @JvmStatic
    fun hasScopedStorage() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isExternalStorageLegacy()

    /**
     * Only reached after the Q check in hasScopedStorage, which satisfies this annotation.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun isExternalStorageLegacy(): Boolean {
        return Environment.isExternalStorageLegacy()
    }

    @JvmStatic
    fun hasKitKat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }
}
