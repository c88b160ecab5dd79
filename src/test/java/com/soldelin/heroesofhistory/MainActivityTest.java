package com.soldelin.heroesofhistory;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String start(String cmdLine, boolean vulkan) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, vulkan);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("unity", cmdLine);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        return activity.getIntent().getStringExtra("unity");
    }

    @Test
    public void commandLineGetsGraphicsAndThreadingArguments() {
        assertEquals("-foo -force-gles -force-gfx-mt", start("-foo", false));
        assertEquals("-foo -force-vulkan", start("-foo", true));
        assertEquals("-force-gfx-st -force-gles", start("-force-gfx-st", false));
    }
}
