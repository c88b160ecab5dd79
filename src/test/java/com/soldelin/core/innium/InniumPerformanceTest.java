/*
 * Checks that InniumPerformance is one shared instance that reports memory use and CPU load
 * through the current Unity activity. Memory is fixed through the shadowed ActivityManager, and
 * CPU load is sampled while busy threads keep every core running.
 */
package com.soldelin.core.innium;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InniumPerformanceTest {
    @Test
    public void readsMemoryAndCpu() throws InterruptedException {
        // The activity is set first because the ActivityManager whose memory info is fixed is
        // taken from it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        memory.availMem = 1_500_000_000L;
        shadowOf((ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        InniumPerformance performance = InniumPerformance.SharedInstance();
        assertSame(performance, InniumPerformance.SharedInstance());
        // Used memory is total minus available: 4,000,000,000 minus 1,500,000,000 gives
        // 2,500,000,000, compared with zero tolerance.
        assertEquals(2_500_000_000d, performance.GetMemoryUsage(), 0d);
        // Every core spins in user time while the load is sampled, so the load is high.
        AtomicBoolean spinning = new AtomicBoolean(true);
        Thread[] spinners = new Thread[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < spinners.length; i++) {
            spinners[i] = new Thread(() -> { while (spinning.get()) { } });
            spinners[i].start();
        }
        float cpu = performance.GetCPUUsage();
        // The flag stops the spinners after sampling and join waits for each one, so no busy
        // thread outlives the test.
        spinning.set(false);
        for (Thread spinner : spinners) spinner.join();
        // The load is expected as a percentage above 50 and at most 100.
        assertTrue("load " + cpu, cpu > 50f && cpu <= 100f);
    }
}
