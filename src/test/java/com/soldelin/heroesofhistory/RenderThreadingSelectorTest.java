/*
 * Checks that updateUnityCommandLineArguments turns a null or empty argument string into the
 * multithreaded-rendering flag and returns a string already holding -force-gfx-st unchanged.
 */
package com.soldelin.heroesofhistory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RenderThreadingSelectorTest {
    @Test
    public void addsMultithreadedRenderingUnlessChosen() {
        assertEquals("-force-gfx-mt", RenderThreadingSelector.updateUnityCommandLineArguments(null, false));
        assertEquals("-force-gfx-mt", RenderThreadingSelector.updateUnityCommandLineArguments("", false));
        assertEquals(" -force-gfx-st -a", RenderThreadingSelector.updateUnityCommandLineArguments(" -force-gfx-st -a", false));
    }
}
