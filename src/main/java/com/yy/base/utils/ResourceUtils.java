/*
 * Reads string resources through RuntimeContext.sApplicationContext, which must be set before the
 * first call.
 */
package com.yy.base.utils;

import androidx.annotation.StringRes;

import com.yy.base.env.RuntimeContext;

public class ResourceUtils {

    public static String getString(@StringRes int resId) {
        return RuntimeContext.sApplicationContext.getString(resId);
    }
}
