// Stand-in for Google's VkQuality sample (not served): chooses Vulkan when the device reports
// Vulkan hardware support, and adds the matching graphics argument to Unity's command line.
package com.google.android.games.VkQualityTest;

import android.app.Activity;
import android.content.pm.PackageManager;

public class VkQualityTestActivity {
    private boolean vulkanForced;

    public void CheckVkQuality(Activity activity) {
        vulkanForced = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION);
    }

    public String updateUnityCommandLineArguments(String cmdLine) {
        String argument = vulkanForced ? "-force-vulkan" : "-force-gles";
        return cmdLine == null || cmdLine.isEmpty() ? argument : cmdLine + " " + argument;
    }

    public boolean isVulkanForced() {
        return vulkanForced;
    }
}
