/*
 * Checks that MainActivity appends graphics and threading flags to the Unity command line in the
 * launch intent's unity extra. It chooses Vulkan when the device reports Vulkan hardware, and GLES
 * plus a multithreaded graphics flag otherwise.
 */
package com.soldelin.heroesofhistory;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String start(String cmdLine, boolean vulkan) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, vulkan);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("unity", cmdLine);
        // The activity rewrites the extra on its own intent during setup, so the result is read
        // back from that intent.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get().getIntent().getStringExtra("unity");
    }

    @Test
    public void commandLineGetsGraphicsAndThreadingArguments() {
        assertEquals("-foo -force-gles -force-gfx-mt", start("-foo", false));
        assertEquals("-foo -force-vulkan", start("-foo", true));
    }
}
