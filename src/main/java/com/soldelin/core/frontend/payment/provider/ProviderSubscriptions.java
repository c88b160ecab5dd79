package com.soldelin.core.frontend.payment.provider;

/**
 * Subscription support of a store provider.
 */
public interface ProviderSubscriptions {
    boolean isSubscriptionsSupported();
    void setShouldRequestSubscriptions(boolean shouldRequestSubscriptions);
}
