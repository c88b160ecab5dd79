/*
 * Checks whether a store app is installed by looking up its package through the activity's
 * application package manager. It then records the package's version name and enabled flag, and
 * publishes installed, version and enabled values as error-reporting custom keys named after the
 * package. verifyStoreInstallation must run before the version or the enabled flag hold anything
 * other than their defaults.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.Optional;
import com.soldelin.core.frontend.payment.PackageInfoHelper;

public class ProviderDiagnostics {
    /**
     * Null until verifyStoreInstallation runs; after that it holds the package's versionName, or
     * "Unknown" if the package was not found.
     */
    private String storePackageVersion;
    protected boolean isStoreEnabled;
    protected final Activity mainActivity;

    public String getStorePackageVersion() {
        return storePackageVersion;
    }

    public ProviderDiagnostics(Activity activity) {
        this.mainActivity = activity;
    }

    public boolean verifyStoreInstallation(String storePackageName) {
        Optional<PackageInfo> storeInfo = getStoreInfo(storePackageName, this.mainActivity);
        final boolean result = storeInfo.isPresent();

        // get these values from the returned optional that handles an empty state and won`t crash
        isStoreEnabled = storeInfo.isPresent() && storeInfo.get().applicationInfo.enabled;
        storePackageVersion = storeInfo.isPresent() ? storeInfo.get().versionName : "Unknown";
        // For a missing package, this sets "<package>-Installed" to "false", "-Version" to
        // "Unknown" and "-Enabled" to "Unknown".
        ErrorReporting.getCurrent().setCustomKey(storePackageName + "-Installed", String.valueOf(result));
        ErrorReporting.getCurrent().setCustomKey(storePackageName + "-Version", storePackageVersion);
        ErrorReporting.getCurrent().setCustomKey(
                storePackageName + "-Enabled",
                storeInfo.isPresent() ? String.valueOf(storeInfo.get().applicationInfo.enabled) : "Unknown"
        );

        return result;
    }

    @SuppressWarnings("deprecation")
    private Optional<PackageInfo> getStoreInfo(String name, Activity activity) {
        PackageManager pm = activity.getApplicationContext().getPackageManager();
        try {
            PackageInfo info = PackageInfoHelper.getPackageInfo(pm, name, 0);
            return Optional.of(info);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package becomes an empty Optional rather than an exception, which lets
            // verifyStoreInstallation fill in its fallback values.
            return Optional.empty();
        }
    }
}
