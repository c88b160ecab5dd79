/*
 * Static getters for device and locale details. Model, OS release, brand, manufacturer and user
 * agent come from Build and system properties, language and country from the default Locale, and
 * display density from the current Unity activity.
 */
package com.soldelin.core.deviceinfolib;

import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class DeviceInfo
{
	public static String GetUserAgent() {
		return System.getProperty("http.agent");
	}

	public static String GetDeviceModel(){
		return Build.MODEL;
	}

	public static String GetOsVersion(){
		return Build.VERSION.RELEASE;
	}

	/**
	 * String.valueOf turns a null brand into the text "null".
	 */
	public static String GetDeviceBrand() { return String.valueOf(Build.BRAND); }

	public static String GetOsLanguage() {
		return Locale.getDefault().toString();
	}

	public static String GetOsCountryCode() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * Needs UnityPlayer.currentActivity to be set, or this throws.
	 */
	public static float GetScreenScaleFactor() { return UnityPlayer.currentActivity.getResources().getDisplayMetrics().density; }
	
	public static String GetDeviceManufacturer() { return String.valueOf(Build.MANUFACTURER); }
}
