package com.soldelin.core.innium;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <summary>Retained fragment that provides memory and CPU usage readings of the device</summary>
 */
public class InniumPerformance extends Fragment {
    public static final String FragmentTag = "InniumPerformance_Fragment";

    /// Public function use to instantiate fragment
    private static InniumPerformance _singleton = null;
    /**
     * The first call creates the fragment and attaches it to the current Unity activity. Later
     * calls return that same instance, so UnityPlayer.currentActivity must be set before the first
     * call.
     */
    public static InniumPerformance SharedInstance() {
        if(_singleton == null) {
            _singleton = new InniumPerformance();
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
                    .add(_singleton, InniumPerformance.FragmentTag)
                    .commit();
        }

        return _singleton;
    }



    /// Overridden function to keep fragment around (survive activity changes)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }



    /**
     * <summary>Returns the amount of used memory on the device in bytes</summary>
     * <returns>double: Total memory minus available memory in bytes</returns>
     */
    public double GetMemoryUsage() {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // The cast to double is applied before subtracting. For example, 4000000000 total minus
        // 1500000000 available gives 2500000000 bytes in use.
        return (double)mi.totalMem - mi.availMem;
    }


    /**
     * <summary>Returns the CPU usage of the device</summary>
     * <returns>float: CPU usage of device in percent</returns>
     */
    public float GetCPUUsage() {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String statBuffer = reader.readLine();
            // Splitting the first /proc/stat line on runs of spaces drops the double space after
            // "cpu". Index 4 is then read as idle, and the values at 1 to 3 and 5 to 8 are summed as
            // busy time.
            String []statToks = statBuffer.split(" +");


            long idle1 = Long.parseLong(statToks[4]);
            long cpu1 = Long.parseLong(statToks[1]) + Long.parseLong(statToks[2]) + Long.parseLong(statToks[3]) + Long.parseLong(statToks[5]) + Long.parseLong(statToks[6]) + Long.parseLong(statToks[7]) + Long.parseLong(statToks[8]);

            // Take the second sample after a short delay
            try {Thread.sleep(360);} catch (Exception e) {}


            // Seeking back to 0 rereads the file and gets fresh counters.
            reader.seek(0);
            String loadStr = reader.readLine();
            reader.close();

            statToks = loadStr.split(" +");


            long idle2 = Long.parseLong(statToks[4]);

            long cpu2 = Long.parseLong(statToks[1]) + Long.parseLong(statToks[2]) + Long.parseLong(statToks[3]) + Long.parseLong(statToks[5]) + Long.parseLong(statToks[6]) + Long.parseLong(statToks[7]);
            cpu2 += Long.parseLong(statToks[8]);


            // For example, busy time rising by 30 while busy plus idle rises by 120 gives 25.0.
            return (100.0f * (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)));
        }
        catch(IOException e) {
            e.printStackTrace();
        }

        // An IOException reports 0 rather than throwing to the caller.
        return 0.0f;
    }
}
