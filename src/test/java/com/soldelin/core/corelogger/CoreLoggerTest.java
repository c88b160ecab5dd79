/*
 * Checks that CoreLogger filters messages by whether the current Unity activity's app is flagged
 * debuggable. The same five calls, one per level, reach a recording Logger only at warning and
 * error levels when the flag is unset, and at all five levels once it is set. The first argument
 * of every call ("t") never appears in what the Logger receives: each line holds only the level,
 * the second argument as the tag, and the message.
 */
package com.soldelin.core.corelogger;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CoreLoggerTest {
    /**
     * Cleared at the start of each logAll, so each assertion sees exactly one round of five calls.
     */
    private final List<String> lines = new ArrayList<>();

    private void logAll() {
        lines.clear();
        CoreLogger.configure(new Logger() {
            public void verbose(String tag, String message) { lines.add("verbose " + tag + " " + message); }
            public void log(String tag, String message) { lines.add("log " + tag + " " + message); }
            public void info(String tag, String message) { lines.add("info " + tag + " " + message); }
            public void warning(String tag, String message) { lines.add("warning " + tag + " " + message); }
            public void error(String tag, String message) { lines.add("error " + tag + " " + message); }
        });
        // One call per level in a fixed order, so the expected lists check order as well as
        // content. Log and Warning are capitalised because that is how CoreLogger names them.
        CoreLogger.verbose("t", "Tag", "a");
        CoreLogger.Log("t", "Tag", "b");
        CoreLogger.info("t", "Tag", "c");
        CoreLogger.Warning("t", "Tag", "d");
        CoreLogger.error("t", "Tag", "e");
    }

    @Test
    public void onlyWarningsAndErrorsPassOutsideDebugBuilds() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        logAll();
        assertEquals(List.of("warning Tag d", "error Tag e"), lines);

        // Setting FLAG_DEBUGGABLE on the activity's own ApplicationInfo is enough for the next
        // round to pass every level. logAll calls configure again before logging, so this test
        // cannot tell whether the flag is read at configure time or on each call.
        UnityPlayer.currentActivity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        logAll();
        assertEquals(List.of("verbose Tag a", "log Tag b", "info Tag c", "warning Tag d", "error Tag e"), lines);
    }
}
