/*
 * Tests ToastUtils against Robolectric's ShadowToast, which records every system toast shown. The
 * tests cover plain and resource toasts, the cases that show nothing, a call from a background
 * thread, and the hand-off to a custom toast. Each test starts the host app first. tearDown then
 * restores the static custom toast and the two RuntimeContext flags, because they outlive a single
 * test.
 */
package com.yy.base.utils;

import static com.yy.base.TestHost.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.base.R;
import com.yy.base.TestHost;
import com.yy.base.env.RuntimeContext;
import com.yy.base.taskexecutor.YYTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestHost.start();
    }

    @After
    public void tearDown() {
        ToastUtils.setCustomToast(null);
        RuntimeContext.sIsDebuggable = false;
        RuntimeContext.sIsShowToast = true;
    }

    /**
     * Records each text it is asked to show, so a test can tell which texts went through this path
     * and which became system toasts.
     */
    private static class CustomToast implements ToastUtils.ICustomToast {
        final List<CharSequence> shown = new ArrayList<>();
        final boolean customStyle;
        final boolean canHack;

        CustomToast(boolean customStyle, boolean canHack) {
            this.customStyle = customStyle;
            this.canHack = canHack;
        }

        @Override
        public void showToast(CharSequence text, int length) {
            shown.add(text);
        }

        @Override
        public boolean isCustomStyle() {
            return customStyle;
        }

        @Override
        public boolean canHack() {
            return canHack;
        }
    }

    @Test
    public void systemToastShowsTextOrResourceForTheLengthGiven() {
        ToastUtils.showToast(app, "hello", Toast.LENGTH_LONG);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // The resource overload takes no length, and the test expects it to default to
        // LENGTH_SHORT.
        ToastUtils.showToast(app, android.R.string.ok);
        assertEquals(app.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void nothingShowsWithoutContextTextOrPermission() {
        // The null context, the empty text and the debuggable build with sIsShowToast off are each
        // expected to show nothing.
        ToastUtils.showToast(null, "hello", Toast.LENGTH_SHORT);
        ToastUtils.showToast(app, "", Toast.LENGTH_SHORT);
        RuntimeContext.sIsDebuggable = true;
        RuntimeContext.sIsShowToast = false;
        ToastUtils.showToast(app, "hello", Toast.LENGTH_SHORT);
        // All three calls above must leave the shadow's toast count at zero.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void backgroundCallIsPostedToMainThread() {
        // The call runs on an executor thread, so the toast can only appear after the main looper
        // runs the posted work.
        YYTaskExecutor.execute(() -> ToastUtils.showToast(app, "from background", Toast.LENGTH_SHORT));
        // idleMainUntil runs main-thread tasks until the condition holds and returns whether it
        // did.
        assertTrue(idleMainUntil(() -> ShadowToast.shownToastCount() == 1));
        assertEquals("from background", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customStyleShowsLayoutAndHackGoesToCustomToast() {
        // A custom-style toast without the hack still becomes a system toast, but its view is a
        // layout whose R.id.toastText holds the text.
        ToastUtils.setCustomToast(new CustomToast(true, false));
        ToastUtils.showToast(app, "styled", Toast.LENGTH_SHORT);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("styled", ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString());

        CustomToast hack = new CustomToast(true, true);
        ToastUtils.setCustomToast(hack);
        // With canHack true and this brand set, the text is expected to reach the custom toast
        // instead.
        ShadowBuild.setBrand("Meizu");
        ToastUtils.showToast(app, "hacked", Toast.LENGTH_SHORT);
        assertEquals(List.of("hacked"), hack.shown);
        // The count stays at one, the styled toast from above, so the hacked text never became a
        // system toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
