/*
 * Checks how SessionCreationRequest turns a PaymentPurchase, a PaymentConfig and a provider name
 * into its fields. The purchase helper builds purchases that differ only in bonus, revenue
 * percentage, product type and external flag. One case expects empty or out-of-range values to
 * come out null, and the other expects subscription and external values to be kept.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SessionCreationRequestTest {
    private final PaymentConfig config = new PaymentConfig(PaymentEnvironment.STAGING, 42, "hoh", "w1", "google", "agent", "ref", false, "phone", 5000);

    /**
     * The bonus argument fills three of the purchase's constructor slots at once, so a zero bonus
     * empties all of them. Subscription only switches the product type, and the product price is
     * 499 in both tests.
     */
    private static PaymentPurchase purchase(int bonus, int revenue, boolean subscription, boolean external) {
        PaymentPurchase purchase = new PaymentPurchase("gold_100", "", "premium", "", 100, "", "", "", bonus, bonus, false,
                bonus, "", "monthly", 1, 60, 10, revenue, "", "");
        purchase.product = new PaymentProduct("gold_100", subscription ? PaymentProductType.SUBSCRIPTION : PaymentProductType.CONSUMABLE,
                499, "EUR", "4,99 €", "Gold", "");
        purchase.isExternalPurchase = external;
        return purchase;
    }

    @Test
    public void emptyAndOutOfRangeValuesAreDropped() {
        // A consumable with bonus 0, revenue 101 and no external flag: the price 499 passes
        // through, while the revenue above 100, the zero bonus, the empty signature, the runtime
        // type and the external flag all come out null.
        SessionCreationRequest request = new SessionCreationRequest(purchase(0, 101, false, false), config, "google-play");
        assertEquals(499, request.price);
        assertNull(request.signature);
        assertNull(request.marketingBonusAbsolute);
        assertNull(request.revenueUsedPercentage);
        assertNull(request.subscriptionRuntimeType);
        assertNull(request.isExternalPurchase);
    }

    @Test
    public void subscriptionAndExternalValuesAreKept() {
        SessionCreationRequest request = new SessionCreationRequest(purchase(10, 100, true, true), config, "google-play");
        // For a subscription the request carries price 0 instead of the product's 499. Revenue 100
        // is kept, so 100 is accepted while 101 was dropped.
        assertEquals(0, request.price);
        assertEquals(Integer.valueOf(10), request.marketingBonusAbsolute);
        assertEquals(Integer.valueOf(100), request.revenueUsedPercentage);
        assertEquals("monthly", request.subscriptionRuntimeType);
        assertEquals(Boolean.TRUE, request.isExternalPurchase);
    }
}
