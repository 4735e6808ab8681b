/*
 * Tests how WebViewUtils.INSTANCE reads the WebView package that ShadowWebView reports, and its
 * rule for when a package counts as valid. The first test shows that an invalid package is
 * returned but not kept, while the first valid one is kept for all later calls.
 */
package com.yy.base.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewUtilsTest {

    private static PackageInfo packageInfo(String name, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        return info;
    }

    @Test
    public void reportsPlatformPackageAndKeepsTheFirstValidOne() {
        WebViewUtils utils = WebViewUtils.INSTANCE;
        // A null name with an empty version fails the validity rule.
        PackageInfo invalid = packageInfo(null, "");
        ShadowWebView.setCurrentWebViewPackage(invalid);
        assertSame(invalid, utils.getCurrentWebViewPackage(RuntimeEnvironment.getApplication()));

        PackageInfo valid = packageInfo("com.android.webview", null);
        ShadowWebView.setCurrentWebViewPackage(valid);
        // This is the first valid package, so it is returned and kept from here on.
        assertSame(valid, utils.getCurrentWebViewPackage(RuntimeEnvironment.getApplication()));
        ShadowWebView.setCurrentWebViewPackage(packageInfo("com.other.webview", "2"));
        // The shadow now reports another package, yet the kept one is still returned.
        assertSame(valid, utils.getCurrentWebViewPackage(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void validPackageNeedsNameOrVersion() {
        // Valid means not null and a non-empty name or a non-empty version; an empty name with a
        // null version fails.
        assertFalse(WebViewUtils.INSTANCE.isWebPackageValid(null));
        assertFalse(WebViewUtils.INSTANCE.isWebPackageValid(packageInfo("", null)));
        assertTrue(WebViewUtils.INSTANCE.isWebPackageValid(packageInfo(null, "1.0")));
        assertTrue(WebViewUtils.INSTANCE.isWebPackageValid(packageInfo("com.android.webview", null)));
    }
}
