/*
 * Checks PaymentConfig.validate. A complete config passes without throwing. A config with every
 * field wrong throws a single IllegalStateException whose message lists each failure in a fixed
 * order, with every sentence followed by a space.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class PaymentConfigTest {
    @Test
    public void validateNamesEveryInvalidField() {
        // Passes even with 0 as the second argument and null as the seventh, whereas -1 in the
        // second argument below is reported as an invalid player ID.
        new PaymentConfig(PaymentEnvironment.STAGING, 0, "hoh", "w1", "google", "agent", null, false, "phone", 1).validate();

        // Eight failures are reported in one message, and the message ends with a trailing space
        // after the last sentence.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new PaymentConfig(PaymentEnvironment.NONE, -1, "", null, "", "", "", true, "", 0).validate());
        assertEquals("PaymentConfig validation errors: Invalid player ID. Market is null or empty. Game name is null or empty. "
                + "World ID is null or empty. User agent is null or empty. Payment environment is not set. "
                + "Device is null or empty. Invalid timeout value. Must be larger than 0. ", e.getMessage());
    }
}
