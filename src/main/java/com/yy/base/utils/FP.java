/*
 * Delegates to StringUtils.isEmpty: null or zero-length text counts as empty.
 */
package com.yy.base.utils;

public class FP {

    public static boolean empty(CharSequence text) {
        return StringUtils.isEmpty(text);
    }
}
