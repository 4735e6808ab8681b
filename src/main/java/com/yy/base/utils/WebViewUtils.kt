/*
 * Finds the PackageInfo of the WebView provider the device uses, returning null below Lollipop or
 * when lookup fails. On Oreo and newer it asks the public WebView API. On older releases it
 * reflects into the framework's WebView factory, first for an already loaded package and then for
 * the configured package name resolved through the PackageManager. Any result passing
 * isWebPackageValid is cached in a shared field, so later calls return it without a new lookup.
 */
package com.yy.base.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import java.lang.reflect.InvocationTargetException

object WebViewUtils {
    /**
     * Filled only with a valid result; it stays null otherwise, so failed lookups are retried on
     * each call.
     */
    private var sWebPackage: PackageInfo? = null

    fun getCurrentWebViewPackage(context: Context): PackageInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Not supported below L.
            return null
        }
        // Return a cached instance if we have one.
        if (sWebPackage != null) return sWebPackage

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val webviewPackage = WebView.getCurrentWebViewPackage()
            if (isWebPackageValid(webviewPackage)) {
                sWebPackage = webviewPackage
            }
            // Returns even an invalid or null package here; the reflective fallbacks are not tried
            // on Oreo and newer.
            return webviewPackage
        }
        try {
            // First fetch and return the package info for the WebView package if it has been loaded.
            val packageInfo = getLoadedWebViewPackageInfo()
            if (isWebPackageValid(packageInfo)) {
                sWebPackage = packageInfo
            }
            // A null result means the WebView was not yet loaded, so the by-name lookup below runs
            // instead.
            if (packageInfo != null) return packageInfo
        } catch (e: ClassNotFoundException) {
            return null
        } catch (e: IllegalAccessException) {
            return null
        } catch (e: InvocationTargetException) {
            return null
        } catch (e: NoSuchMethodException) {
            return null
        } catch (t: Throwable) {
            return null
        }

        // If it wasn't loaded, look up the current WebView package by name.
        val webviewPackage = getNotYetLoadedWebViewPackageInfo(context)
        if (isWebPackageValid(webviewPackage)) {
            sWebPackage = webviewPackage
        }
        return webviewPackage
    }

    fun isWebPackageValid(webPackage: PackageInfo?): Boolean {
        // Valid when non-null and at least one of package name or version name is non-empty.
        return webPackage != null && (StringUtils.isNotEmpty(webPackage.packageName)
                || StringUtils.isNotEmpty(webPackage.versionName))
    }

    @Throws(
        ClassNotFoundException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
        IllegalAccessException::class
    )
    @SuppressLint("PrivateApi")
    private fun getLoadedWebViewPackageInfo(): PackageInfo? {
        return Class.forName("android.webkit.WebViewFactory")
            .getMethod("getLoadedPackageInfo").invoke(null) as? PackageInfo
    }

    @SuppressLint("PrivateApi")
    private fun getNotYetLoadedWebViewPackageInfo(context: Context): PackageInfo? {
        val webviewPackageName: String
        try {
            // The name source differs by release: up to Marshmallow it comes from WebViewFactory,
            // after that from WebViewUpdateService.
            webviewPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
            ) {
                val clazz = Class.forName("android.webkit.WebViewFactory")
                clazz.getMethod("getWebViewPackageName").invoke(null) as String
            } else {
                val clazz = Class.forName("android.webkit.WebViewUpdateService")
                clazz.getMethod("getCurrentWebViewPackageName").invoke(null) as String
            }
        } catch (e: ClassNotFoundException) {
            return null
        } catch (e: IllegalAccessException) {
            return null
        } catch (e: InvocationTargetException) {
            return null
        } catch (e: NoSuchMethodException) {
            return null
        }
        val pm = context.packageManager
        // A name that is not installed yields null rather than an exception.
        return try {
            pm.getPackageInfo(webviewPackageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
