// Stand-in for Google Play Billing Library 6.2.1 (not served here): the Play account's billing
// settings, as BillingClient.getBillingConfigAsync reports them.
package com.android.billingclient.api;

public class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
