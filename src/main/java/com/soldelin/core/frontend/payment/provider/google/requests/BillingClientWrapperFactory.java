package com.soldelin.core.frontend.payment.provider.google.requests;

import android.app.Activity;

import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Makes a new billing client wrapper, each time the provider needs a fresh billing client.
 */
public class BillingClientWrapperFactory {
    public BillingClientWrapper create(Activity mainActivity, PurchasesUpdatedListener purchasesUpdatedListener) {
        return new BillingClientWrapper(mainActivity, purchasesUpdatedListener);
    }
}
