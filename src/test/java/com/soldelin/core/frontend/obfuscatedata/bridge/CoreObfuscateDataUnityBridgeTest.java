/*
 * Checks the bridge's storage contract. Saved values load back, also through a newly built bridge.
 * Null keys give false or null and leave the bridge usable. The prefs file holds neither keys nor
 * values as plain text. Each save or delete notifies Android's backup manager exactly once, while
 * reads notify it not at all.
 */
package com.soldelin.core.frontend.obfuscatedata.bridge;

import android.app.Activity;
import android.app.backup.BackupManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreObfuscateDataUnityBridgeTest {
    private CoreObfuscateDataUnityBridge bridge;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new CoreObfuscateDataUnityBridge();
    }

    @Test
    public void savedValuesLoadBackAlsoInANewBridge() {
        assertTrue(bridge.save("gold", "100"));
        assertTrue(bridge.save("name", "Ann Lee"));
        assertEquals("100", bridge.load("gold"));
        assertEquals("Ann Lee", bridge.load("name"));

        // A second bridge sees what the first one saved, so the values live in the prefs file
        // rather than in the bridge object.
        CoreObfuscateDataUnityBridge again = new CoreObfuscateDataUnityBridge();
        assertEquals("Ann Lee", again.load("name"));
        // A key that was never saved loads as null, not as an empty string.
        assertNull(again.load("never_saved"));
    }

    @Test
    public void aFailingCallGivesFalseOrNullAndTheBridgeGoesOn() {
        assertFalse(bridge.save(null, "100"));
        assertNull(bridge.load(null));
        assertFalse(bridge.delete(null));
        assertFalse(bridge.contains(null));
        // After four failing calls, the same bridge still saves and loads normally.
        assertTrue(bridge.save("gold", "100"));
        assertEquals("100", bridge.load("gold"));
    }

    @Test
    public void fileHoldsNoPlainText() throws Exception {
        bridge.save("gold", "100");
        bridge.save("name", "Ann Lee");

        File file = new File(UnityPlayer.currentActivity.getDataDir(), "shared_prefs/obfuscated_data.xml");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file must still contain a string entry, so the checks below cannot pass merely
        // because nothing was written.
        assertTrue(text.contains("<string name="));
        // "name" is checked with its quotes because the bare word name already appears in the
        // XML's own name= attributes.
        for (String plain : new String[] {"gold", "\"name\"", "100", "Ann Lee"}) {
            assertFalse(plain, text.contains(plain));
        }
    }

    @Test
    public void deleteAndContainsTellBackupOfEachChange() {
        BackupManager backup = new BackupManager(UnityPlayer.currentActivity);
        assertFalse(bridge.contains("gold"));
        bridge.save("gold", "100");
        assertTrue(bridge.contains("gold"));
        // The count is one after two contains calls and one save, so only the save notified
        // backup.
        assertEquals(1, shadowOf(backup).getDataChangedCount());

        assertTrue(bridge.delete("gold"));
        assertFalse(bridge.contains("gold"));
        assertNull(bridge.load("gold"));
        // The delete adds exactly one more notification; the contains and load calls after it add
        // none.
        assertEquals(2, shadowOf(backup).getDataChangedCount());
    }
}
