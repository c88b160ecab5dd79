package com.soldelin.core.deviceinfolib;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    @Config(qualifiers = "xhdpi")
    public void readsTheDevice() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Locale.setDefault(Locale.GERMANY);
        assertEquals(2.0f, DeviceInfo.GetScreenScaleFactor(), 0f);
        assertEquals("de_DE", DeviceInfo.GetOsLanguage());
        assertEquals("DE", DeviceInfo.GetOsCountryCode());
        assertEquals("15", DeviceInfo.GetOsVersion());
        assertEquals("robolectric", DeviceInfo.GetDeviceModel());
    }
}
