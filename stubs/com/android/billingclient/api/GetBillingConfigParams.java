// Stand-in for Google Play Billing Library 6.2.1 (not served here): see BillingClient.
package com.android.billingclient.api;

public class GetBillingConfigParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
