/*
 * Keeps payment sessions in an in-memory map keyed by a string derived from a pending purchase,
 * and writes the whole map through FileStorage after each add, each successful remove and each
 * removeOutdated. An ordered list of identity functions turns a purchase into candidate keys. New
 * sessions are stored only under the first key, but read and remove try every key in order, so
 * sessions stored under product identifier, receipt token or receipt id are still matched. load
 * merges the file into whatever is already in memory.
 */
package com.soldelin.core.frontend.payment.storage;

import com.google.gson.reflect.TypeToken;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps session information in memory and persists it through the {@link FileStorage}.
 */
public class SessionsCache implements SessionStorage {

    private static final LocalLogger logger = new LocalLogger("SessionsCache");

    protected final FileStorage fileStorage;

    /**
     * Maps an identifier string to its session. HashMap accepts a null key, so any purchase whose
     * first identity yields null shares one entry.
     */
    protected final Map<String, PaymentSession> sessions = new HashMap<>();

    /** This gets populated with multiple IDs in an order from newest to oldest */
    private final List<SessionIdentity> sessionIdentities = new ArrayList<>();
    /** Contains a reference to the first/newest {@link SessionIdentity} from {@link #sessionIdentities} */
    private final SessionIdentity newestSessionIdentity;

    /**
     * providerName must be non-null because equals is called on it. For "google-play", the
     * purchase's own session id becomes the first identity. Otherwise the product identifier is
     * first, so keys are product id, token and receipt id.
     */
    public SessionsCache(FileStorage fileStorage, String providerName) {
        this.fileStorage = fileStorage;

        if (providerName.equals("google-play")) {
            sessionIdentities.add(purchase -> {
                // A purchase with no session yields a null identifier here.
                return purchase.session != null ? String.valueOf(purchase.session.sessionId) : null;
            });
        }
        sessionIdentities.add(PendingPurchase::getProductIdentifier);
        sessionIdentities.add(PendingPurchase::getProviderReceiptToken);
        sessionIdentities.add(PendingPurchase::getProviderReceiptId);

        // This is fixed at construction and decides the single key add writes under.
        newestSessionIdentity = sessionIdentities.get(0);
    }

    @Override
    public void save() {
        fileStorage.save(sessions);
    }

    @Override
    public void load() {
        // Without a file, the map stays as it is.
        if (!fileStorage.exists()) {
            return;
        }
        // The anonymous TypeToken subclass keeps the generic Map type so Gson can deserialize the
        // values as PaymentSession.
        Type sessionMapType = new TypeToken<Map<String, PaymentSession>>() {
        }.getType();
        final Map<String, PaymentSession> loadedSessions = fileStorage.load(sessionMapType);
        if (loadedSessions != null) {
            // Loaded entries replace in-memory ones with the same key. Others are kept.
            sessions.putAll(loadedSessions);
        } else {
            // The in-memory map is left unchanged in this case.
            logger.error("Loaded session file was null (possibly corrupt). Reinitializing sessions.");
        }
    }

    @Override
    public void add(PendingPurchase purchase) {
        String identifier = newestSessionIdentity.getIdentifier(purchase);
        // Duplicates are checked only under the first key. The existing session is kept, and
        // nothing is saved.
        if (sessions.containsKey(identifier)) {
            ErrorReporting.getCurrent().log("[SessionStorage] Purchase already has a session in progress: " + purchase);
            return;
        }
        // An invalid session is reported but still stored.
        if (!PaymentSession.isValid(purchase.session)) {
            ErrorReporting.getCurrent().log("[SessionStorage] Adding invalid session for purchase " + purchase);
        }
        sessions.put(identifier, purchase.session);

        save();
    }

    @Override
    public PaymentSession read(PendingPurchase purchase) {
        // Keys are tried in identity order, and the first key present wins.
        for(String identifier : getIdentifiers(purchase)) {
            if (sessions.containsKey(identifier)) {
                return sessions.get(identifier);
            }
        }
        return null;
    }

    @Override
    public boolean remove(PendingPurchase purchase) {
        boolean success = false;
        // Every identity is tried, so one purchase can delete several entries. The map is saved
        // only if at least one entry went.
        for (String identifier : getIdentifiers(purchase)) {
            if (sessions.remove(identifier) != null) {
                success = true;
            }
        }

        if (success) {
            save();
        }

        return success;
    }

    @Override public Iterable<PaymentSession> removeOutdated(final List<PendingPurchase> receivedPendingPurchases) {
        // Go trough our local storage again and verify if the given PendingPurchase exist in our local storage. When they don't, delete them from local storage.
        Set<String> purchaseIdentifiers = new HashSet<>();
        for(PendingPurchase receivedPendingPurchase : receivedPendingPurchases) {
            purchaseIdentifiers.addAll(getIdentifiers(receivedPendingPurchase));
        }
        // The keys are copied because removing from the keySet view itself would delete map
        // entries.
        final Set<String> sessionIdentifiers = new HashSet<>(sessions.keySet());
        // This set contains the identifiers of all outdated sessions.
        sessionIdentifiers.removeAll(purchaseIdentifiers);
        final List<PaymentSession> removedSessions = new ArrayList<>();
        for(String outdatedSessionIdentifier : sessionIdentifiers) {
            // The list's order follows HashSet iteration and is unspecified.
            removedSessions.add(sessions.remove(outdatedSessionIdentifier));
        }

        // This saves even when no session was outdated.
        save();
        return removedSessions;
    }

    @Override public Iterable<String> getSessionDebugNames() {
        List<String> names = new ArrayList<>();
        // Entries appear in HashMap order, which is unspecified.
        for(Map.Entry<String, PaymentSession> entry : sessions.entrySet()) {
            names.add(entry.getKey() + ": " + entry.getValue());
        }
        return names;
    }

    /**
     * Returns one key per identity in list order, and the result may contain nulls or repeats.
     */
    private Collection<String> getIdentifiers(PendingPurchase entity) {
        List<String> identifiers = new ArrayList<>();
        for (SessionIdentity sessionIdentity : sessionIdentities) {
            identifiers.add(sessionIdentity.getIdentifier(entity));
        }
        return identifiers;
    }

    /**
     * A way to grab a unique identifier for a {@link PaymentSession}
     */
    @FunctionalInterface
    private interface SessionIdentity {
        String getIdentifier(PendingPurchase entity);
    }
}
