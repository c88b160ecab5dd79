package com.soldelin.core.frontend.payment;

/**
 * Keys of the texts the library reports in status messages.
 */
public enum LocaKey {
    Google_PendingPurchaseStarted,
    Google_StoreInitializationFailed_StoreNotInstalled
}
