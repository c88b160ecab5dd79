/*
 * Wraps another SessionStorage and forwards every call to it, adding debug logs, verbose dumps of
 * the stored sessions, and ErrorReporting entries for suspicious outcomes. After save and load, it
 * lists the current sessions through the wrapped storage's debug names. The error reporter
 * receives three cases: an add that replaces an existing session, a read that finds nothing, and a
 * remove that returns false.
 */
package com.soldelin.core.frontend.payment.storage;

import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.util.List;

/**
 * A logged variant of {@link com.soldelin.core.frontend.payment.storage.SessionStorage}
 * that wraps another implementation and sends errors to the
 * {@link com.soldelin.core.frontend.payment.ErrorReporting}.
 */
public class LoggedSessionStorage implements SessionStorage {
    private static final LocalLogger logger = new LocalLogger("LoggedSessionStorage");

    private final SessionStorage sessionStorage;

    public LoggedSessionStorage(SessionStorage sessionStorage) {
        this.sessionStorage = sessionStorage;
    }

    @Override
    public void save() {
        logDebug("Saving session file");

        sessionStorage.save();

        logCurrentSessions("saved");
    }

    @Override
    public void load() {
        sessionStorage.load();

        logCurrentSessions("loaded");
    }

    @Override
    public void add(PendingPurchase purchase) {
        logDebug("Add session for purchase: " + purchase);
        // This calls the wrapped storage's read, not this class's read, so the existence check
        // never reports "No session found" for a new purchase.
        if (sessionStorage.read(purchase) != null) {
            logToErrorReporter("Existing session for purchase '" + purchase.toString()
                    + "' is being overwritten with:\n'" + purchase.session);
        }
        sessionStorage.add(purchase);
    }

    @Override
    public PaymentSession read(PendingPurchase purchase) {
        PaymentSession session = sessionStorage.read(purchase);

        if(session != null) {
            logDebug("Found session: " + session + " for purchase: " + purchase);
        } else {
            // Every miss is reported, including reads made only to test whether a session exists.
            logToErrorReporter("No session found for purchase: " + purchase);
        }

        return session;
    }

    @Override
    public boolean remove(PendingPurchase purchase) {
        logDebug("Remove session for: " + purchase + "'");

        boolean success = sessionStorage.remove(purchase);

        if (!success) {
            // A false result means the wrapped storage removed nothing for this purchase, so the
            // failure goes to the error reporter.
            logToErrorReporter("Removing the session failed for: '" + purchase + "'");
        }

        return success;
    }

    @Override public Iterable<PaymentSession> removeOutdated(final List<PendingPurchase> receivedPendingPurchases) {
        Iterable<PaymentSession> outdatedSessions = sessionStorage.removeOutdated(receivedPendingPurchases);
        // The returned Iterable is walked here and again by the caller, so the wrapped storage
        // must return something that can be iterated more than once, such as a list.
        for(PaymentSession outdatedSession : outdatedSessions) {
            logDebug("Removed outdated session because it was not found in pending purchases: " + outdatedSession);
        }
        return outdatedSessions;
    }

    @Override public Iterable<String> getSessionDebugNames() {
        // No actual logging done here.
        return sessionStorage.getSessionDebugNames();
    }

    /**
     * Builds one message with a 0-based index per entry, for example two sessions give " ===
     * Current sessions saved ===" followed by "  0 <name>" and "  1 <name>", logged at verbose
     * level.
     */
    private void logCurrentSessions(String titlePostfix) {
        StringBuilder message = new StringBuilder(" === Current sessions ").append(titlePostfix).append(" ===");
        message.append("\n");
        int sessionCount = 0;
        for(String sessionDebugName : getSessionDebugNames()) {
            message.append("  ").append(sessionCount).append(" ").append(sessionDebugName).append("\n");
            sessionCount++;
        }
        // An empty storage still produces a message, with the header followed by "No sessions".
        if (sessionCount == 0) {
            message.append("  No sessions\n");
        }
        logger.verbose(message.toString());
    }

    private static void logDebug(String message) {
        logger.debug(message);
    }

    private static void logToErrorReporter(String message) {
        // The same "[SessionStorage]" prefix appears on SessionsCache's own reports, so both
        // layers' messages group together.
        ErrorReporting.getCurrent().log("[SessionStorage] " + message);
    }
}
