/*
 * Checks that a PaymentServiceUnityBridge used before initialisation answers connect and purchase
 * with failure messages. Unity messages are printed to standard output here, so the test captures
 * System.out around the calls and restores it in finally.
 */
package com.soldelin.core.frontend.payment.unity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceUnityBridgeTest {
    @Test
    public void connectBeforeInitializeReportsConnectFailed() {
        PaymentServiceUnityBridge bridge = new PaymentServiceUnityBridge();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            bridge.connect("{\"Environment\":1,\"PlayerId\":42}");
            bridge.purchase("{\"productIdentifier\":\"gold_100\"}");
        } finally {
            System.setOut(out);
        }
        String messages = printed.toString();
        // The purchase failure nests the same error code and message as the connect failure under
        // an error key.
        assertTrue(messages, messages.contains("UnitySendMessage null.Payment_Unity_OnConnectFailed {\"errorCode\":60,\"message\":\"Service not initialized.\"}\n"));
        assertTrue(messages, messages.contains("UnitySendMessage null.Payment_Unity_OnPurchaseFailed {\"error\":{\"errorCode\":60,\"message\":\"Service not initialized.\"}"));
    }
}
