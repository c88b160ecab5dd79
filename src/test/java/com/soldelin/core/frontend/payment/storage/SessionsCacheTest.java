/*
 * Checks that SessionsCache persists sessions through an Android file store, so a freshly loaded
 * cache sees what an earlier instance added or removed. Every cache is built on the same file name
 * and provider and is loaded before use. Purchases are paired with a session before they are
 * added, read or removed.
 */
package com.soldelin.core.frontend.payment.storage;

import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SessionsCacheTest {
    private static SessionsCache newCache() {
        // Each call makes a new instance on the same file, so assertions on it pass only if the
        // earlier add or remove reached storage.
        SessionsCache cache = new SessionsCache(new AndroidFileStorage(RuntimeEnvironment.getApplication(), "ig_payment_sessions.json"), "google-play");
        cache.load();
        return cache;
    }

    private static PendingPurchase purchase(String productId, PaymentSession session) {
        PendingPurchase purchase = new PendingPurchase(productId, new ProviderReceipt("order-" + productId, "token-" + productId, "signature"));
        purchase.session = session;
        return purchase;
    }

    @Test
    public void sessionsAreKeptAcrossANewInstance() {
        PaymentSession gold = new PaymentSession(7, "t7", PaymentSession.OPEN_STATE);
        PaymentSession silver = new PaymentSession(8, "t8", PaymentSession.OPEN_STATE);
        SessionsCache cache = newCache();
        cache.add(purchase("gold_100", gold));
        cache.add(purchase("silver_10", silver));

        // The store reports the purchase again with only the session id: the stored session is found.
        assertEquals(gold, newCache().read(purchase("gold_100", new PaymentSession(7, "", PaymentSession.OPEN_STATE))));

        newCache().remove(purchase("gold_100", gold));
        assertNull(newCache().read(purchase("gold_100", gold)));

        // With an empty list of current purchases, removeOutdated returns the sessions still
        // stored. Only silver remains, because gold was removed just above.
        Iterable<PaymentSession> outdated = newCache().removeOutdated(List.of());
        assertEquals(List.of(silver), outdated);
    }
}
