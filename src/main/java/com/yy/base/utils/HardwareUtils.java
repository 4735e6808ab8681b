/*
 * The processor count the JVM sees; it sizes the common scheduled pool.
 */
package com.yy.base.utils;

public class HardwareUtils {

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
