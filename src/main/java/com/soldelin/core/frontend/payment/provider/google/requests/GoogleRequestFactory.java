/*
 * Maps each request type to a new request object that is wired to the given billing client wrapper
 * and reports its results to the GoogleRequestHandler passed in at construction.
 */
package com.soldelin.core.frontend.payment.provider.google.requests;

import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.GoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.ConsumeRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PendingPurchasesRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.RequestProductsRequest;

public class GoogleRequestFactory {

    private final GoogleRequestHandler googleRequestCallbacks;
    private final String storePackageVersion;

    public GoogleRequestFactory(GoogleRequestHandler googleRequestCallbacks, String storePackageVersion) {
        this.googleRequestCallbacks = googleRequestCallbacks;
        this.storePackageVersion = storePackageVersion;
    }

    /**
     * Builds a new request on every call, and only the product request also receives
     * storePackageVersion. A type without a case throws IllegalArgumentException naming that type.
     */
    public GoogleRequest create(GoogleRequestType requestType, BillingClientWrapper billingClient) {
        switch (requestType) {
            case GET_PRODUCTS:
                return new RequestProductsRequest(billingClient, googleRequestCallbacks, storePackageVersion);
            case GET_PENDING:
                return new PendingPurchasesRequest(billingClient, googleRequestCallbacks);
            case PURCHASE:
                return new PurchaseRequest(billingClient, googleRequestCallbacks);
            case CONSUME:
                return new ConsumeRequest(billingClient, googleRequestCallbacks);
            default:
                throw new IllegalArgumentException(requestType.toString());
        }
    }

    /**
     * Every value here needs a matching case in create.
     */
    public enum GoogleRequestType {
        PURCHASE,
        CONSUME,
        GET_PRODUCTS,
        GET_PENDING
    }

}
