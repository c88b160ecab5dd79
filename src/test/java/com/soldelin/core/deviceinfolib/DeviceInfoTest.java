/*
 * Checks that each DeviceInfo getter reports what Robolectric was set up to return: the density
 * comes from the xhdpi qualifier, language and country come from the default Locale, and model,
 * brand, manufacturer and OS release come from ShadowBuild.
 */
package com.soldelin.core.deviceinfolib;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    @Config(qualifiers = "xhdpi")
    public void readsTheDevice() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Locale.setDefault(Locale.GERMANY);
        ShadowBuild.setModel("Mi 11");
        ShadowBuild.setBrand("Redmi");
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setVersionRelease("14");
        // xhdpi is 320 dpi, and 320 over Android's baseline of 160 gives exactly 2.0, so the delta
        // can be zero.
        assertEquals(2.0f, DeviceInfo.GetScreenScaleFactor(), 0f);
        // The language is the whole locale as de_DE, while the country code is the country part
        // alone.
        assertEquals("de_DE", DeviceInfo.GetOsLanguage());
        assertEquals("DE", DeviceInfo.GetOsCountryCode());
        assertEquals("14", DeviceInfo.GetOsVersion());
        assertEquals("Mi 11", DeviceInfo.GetDeviceModel());
        assertEquals("Redmi", DeviceInfo.GetDeviceBrand());
        assertEquals("Xiaomi", DeviceInfo.GetDeviceManufacturer());
    }
}
