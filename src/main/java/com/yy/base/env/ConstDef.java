package com.yy.base.env;

/**
 * Holds only compile-time constants and is never instantiated.
 */
public class ConstDef {

    /**
     * External folder name used when the host has not set RuntimeContext.sPackageName.
     */
    public static final String DEFAULT_PACKAGE_NAME = "yymobile";

    /**
     * A bare folder name with no path separator in it.
     */
    public static final String LOG_DIR = "logs";
}
