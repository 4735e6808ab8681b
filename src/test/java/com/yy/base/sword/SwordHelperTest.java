/*
 * With RuntimeContext.sIsDebuggable on, each SwordHelper call is expected to write one log line.
 * The test reads those lines back from Robolectric's ShadowLog by tag and checks both their text
 * and their order.
 */
package com.yy.base.sword;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.yy.base.env.RuntimeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwordHelperTest {

    /**
     * Collects only the message text, in the order it was logged, under the given tag.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void debuggableBuildReachesTheSwordTools() {
        RuntimeContext.sIsDebuggable = true;
        Application app = RuntimeEnvironment.getApplication();
        SwordHelper.leakWatch("target", "label");
        SwordHelper.onFileOperate(SwordHelper.FileOptFlag.FILE_READ, "/data/a.txt", 10, 3);
        SwordHelper.install(app);
        SwordHelper.showToolPanel();
        SwordHelper.stop();
        SwordHelper.destroy();
        // The file flag is expected in the log as its int value, followed by the path and the two
        // numbers as given.
        assertEquals(List.of("watch target label", "onFileOperate 2 /data/a.txt 10 3"), logged("PluginHelper"));
        assertEquals(List.of("install " + app, "showToolPanel", "stop", "destroy"), logged("DisplayHelper"));
    }
}
