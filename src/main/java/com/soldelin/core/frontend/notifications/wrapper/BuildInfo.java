package com.soldelin.core.frontend.notifications.wrapper;

import android.os.Build;

/**
 * The device's build properties that the service checks.
 */
public class BuildInfo {
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
