package com.soldelin.core.frontend.payment.storage;

import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.util.List;

/**
 * The storage used for saving and syncing payment sessions.
 */
public interface SessionStorage {

    /**
     * Fill internal data-structure with stored data.
     */
    void load();

    /**
     * Save contents of internal data-structure to internal storage.
     */
    void save();

    /**
     * Add a session for a given currently pending purchase,
     * saving it to the internal storage.
     * @param purchase The purchase to save the session for.
     */
    void add(PendingPurchase purchase);

    /**
     * Returns a session for the given purchase (if present) or `null`.
     * @param purchase The purchase associated with the session.
     * @return The session for the given purchase or `null`.
     */
    PaymentSession read(PendingPurchase purchase);

    /**
     * Remove any stored information about given pending purchase.
     */
    boolean remove(PendingPurchase purchase);

    /**
     * Goes trough our local storage again and verifies if the given {@link PendingPurchase} exists in our local storage.
     * All stored {@link PendingPurchase}s that are not within the given list are removed.
     *
     * @param receivedPendingPurchases A merged list of consumable and not-consumable pending purchases.
     * @return The removed sessions.
     */
    Iterable<PaymentSession> removeOutdated(final List<PendingPurchase> receivedPendingPurchases);

    /**
     * One readable line per stored session, for logs only. The format depends on the
     * implementation.
     */
    Iterable<String> getSessionDebugNames();
}
