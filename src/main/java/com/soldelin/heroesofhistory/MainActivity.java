/*
 * Unity launch activity that runs a Vulkan quality check before Unity starts, then builds Unity's
 * startup command line. The base arguments come first, then the quality check's arguments, then
 * the render threading flag.
 */
package com.soldelin.heroesofhistory;

import android.os.Bundle;
import android.util.Log;

import com.google.android.games.VkQualityTest.VkQualityTestActivity;
import com.singular.unitybridge.SingularUnityActivity;

public class MainActivity extends SingularUnityActivity {
    private static final String LOG_TAG = "GraphicsLaunch";

    private final VkQualityTestActivity vkQuality = new VkQualityTestActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the check's result is ready when the command-line
        // arguments are assembled.
        vkQuality.CheckVkQuality(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        cmdLine = super.updateUnityCommandLineArguments(cmdLine);
        cmdLine = vkQuality.updateUnityCommandLineArguments(cmdLine);

        // If Vulkan is forced, the arguments are left unchanged. Otherwise -force-gfx-mt is
        // appended unless some -force-gfx- argument is already present.
        cmdLine = RenderThreadingSelector.updateUnityCommandLineArguments(cmdLine, vkQuality.isVulkanForced());

        Log.i(LOG_TAG, "Unity startup arguments: " + cmdLine);
        return cmdLine;
    }
}
