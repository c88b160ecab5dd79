/*
 * Runs Google billing requests one at a time and routes their results to the payment callbacks.
 * The entry points requestPendingPurchases, requestProducts, purchase and consume build a request
 * through the factory and pass it to execute, which stores it as currentRequest and runs it if the
 * billing client is connected. Requests report back through the callback methods implemented here;
 * each success, failure, cancel and pending callback clears currentRequest before notifying
 * listeners, so a listener may start the next request. currentRequest is volatile and only changed
 * in synchronized methods.
 */
package com.soldelin.core.frontend.payment.provider.google.requests;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.google.BillingClientStateHandler;
import com.soldelin.core.frontend.payment.provider.google.ProductConverter;
import com.soldelin.core.frontend.payment.provider.google.purchases.PendingPurchaseUpdateListener;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.GoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.ConsumeRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.PendingPurchasesRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.ProductRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.PurchaseRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.ConsumeRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PendingPurchasesRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.RequestProductsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleRequestHandler implements ProductRequestCallbacks, PurchaseRequestCallbacks, ConsumeRequestCallbacks, PendingPurchasesRequestCallbacks {

    /**
     * Can be replaced through setGoogleRequestFactory; the default built in the constructor makes
     * this handler the callbacks of every request it creates.
     */
    private GoogleRequestFactory googleRequestFactory;
    private final PaymentProviderCallbacks callbacks;
    private final Activity mainActivity;
    private final ProductUpdateListener productUpdateCallbacks;
    /**
     * Handed to each new request; replacing it also moves the request in flight to the new
     * wrapper.
     */
    private BillingClientWrapper billingClientWrapper;
    private final PendingPurchaseUpdateListener pendingPurchaseUpdateCallback;
    private final BillingClientStateHandler billingClientStateHandler;
    private final LocalLogger logger = new LocalLogger("ProviderGoogle");
    /**
     * The single request allowed to run, or null when idle; volatile so the unsynchronized getters
     * see the latest value.
     */
    private volatile GoogleRequest currentRequest;

    public GoogleRequestHandler(PaymentProviderCallbacks callbacks,
                                Activity mainActivity,
                                ProductUpdateListener productUpdateCallbacks,
                                BillingClientWrapper billingClientWrapper,
                                PendingPurchaseUpdateListener pendingPurchaseUpdateCallback,
                                BillingClientStateHandler billingClientStateHandler,
                                String storePackageVersion
    ) {
        googleRequestFactory = new GoogleRequestFactory(this, storePackageVersion);

        this.callbacks = callbacks;
        this.mainActivity = mainActivity;
        this.productUpdateCallbacks = productUpdateCallbacks;
        this.billingClientWrapper = billingClientWrapper;
        this.pendingPurchaseUpdateCallback = pendingPurchaseUpdateCallback;
        this.billingClientStateHandler = billingClientStateHandler;
    }

    public void setGoogleRequestFactory(GoogleRequestFactory googleRequestFactory) {
        this.googleRequestFactory = googleRequestFactory;
    }

    /**
     * Future requests get the new wrapper, and any request in flight is switched to it as well.
     */
    public void setBillingClientWrapper(BillingClientWrapper billingClientWrapper) {
        this.billingClientWrapper = billingClientWrapper;
        updateBillingClientWrapper(billingClientWrapper);
    }

    public synchronized void updateBillingClientWrapper(BillingClientWrapper billingClientWrapper) {
        if (currentRequest != null) {
            logger.verbose("connectInternal - set new billing client for request: " + billingClientWrapper);
            currentRequest.setBillingClientWrapper(billingClientWrapper);
        }
    }

    /**
     * Passes refreshSubscriptions to the request as its include-subscriptions flag before running
     * it.
     */
    public void requestPendingPurchases(boolean refreshSubscriptions) {
        logger.debug("requesting pending purchases");
        PendingPurchasesRequest pendingPurchasesRequest = (PendingPurchasesRequest) googleRequestFactory.create(GoogleRequestFactory.GoogleRequestType.GET_PENDING, billingClientWrapper);
        pendingPurchasesRequest.setIncludeSubscriptions(refreshSubscriptions);
        execute(pendingPurchasesRequest);
    }

    @Override
    public void pendingPurchaseRequestSuccess(List<Purchase> pendingPurchases) {
        clearCurrentRequest();
        pendingPurchaseUpdateCallback.onReceivePendingPurchases(pendingPurchases);
    }

    @Override
    public void pendingPurchaseRequestFailed(PaymentError error) {
        clearCurrentRequest();
        callbacks.onProviderPendingPurchasesRequestFailed(error);
    }

    public void requestProducts(List<String> productIds, boolean includeSubscriptions) {
        logger.debug("requestProducts - amount: " + productIds.size());
        RequestProductsRequest requestProductsRequest = (RequestProductsRequest) googleRequestFactory.create(GoogleRequestFactory.GoogleRequestType.GET_PRODUCTS, billingClientWrapper);
        requestProductsRequest.setRequestedProducts(productIds);
        requestProductsRequest.setIncludeSubscriptions(includeSubscriptions);
        execute(requestProductsRequest);
    }

    @Override
    public void productsRequestSuccess(List<ProductDetails> productDetailsList) {
        final Map<String, ProductDetails> productIdToDetails = new HashMap<>();
        final ArrayList<PaymentProduct> paymentProducts = new ArrayList<>();
        for (ProductDetails productDetails : productDetailsList) {
            productIdToDetails.put(productDetails.getProductId(), productDetails);
            paymentProducts.add(ProductConverter.toPaymentProduct(productDetails));
        }
        clearCurrentRequest();
        productUpdateCallbacks.onProductListUpdate(paymentProducts);
        productUpdateCallbacks.onProductDetailsUpdate(productIdToDetails);
        callbacks.onProviderProductsRequestSuccess(new ArrayList<>(paymentProducts));
    }

    @Override
    public void productsRequestFailed(PaymentError error) {
        clearCurrentRequest();
        callbacks.onProviderProductsRequestFailed(error);
    }

    @Override
    public void productsRequestMismatch(List<String> missingProducts) {
        callbacks.onProviderProductsRequestMismatch(missingProducts);
    }

    /**
     * Fails at once with PaymentProductInvalidError and returns null when no details are known for
     * the product. Otherwise it returns the request even when execute has aborted it because
     * another request was running.
     */
    public PurchaseRequest purchase(PaymentPurchase paymentPurchase, ProductDetails productDetails, PaymentProduct product) {
        logger.debug("purchase - purchasing: " + paymentPurchase.toString());

        if (productDetails == null) {
            PaymentError paymentError = new PaymentError(ErrorCodes.PaymentProductInvalidError, "The requested product for purchase is not available.");
            callbacks.onProviderPurchaseFailed(paymentError, paymentPurchase);
            return null;
        }

        PurchaseRequest purchaseRequest = (PurchaseRequest) googleRequestFactory.create(GoogleRequestFactory.GoogleRequestType.PURCHASE, billingClientWrapper);
        purchaseRequest.setMainActivity(mainActivity);
        purchaseRequest.setupPurchase(paymentPurchase, product);
        purchaseRequest.setupProductDetails(productDetails);
        execute(purchaseRequest);

        return purchaseRequest;
    }

    @Override
    public void purchaseRequestSuccess(PaymentPurchase paymentPurchase) {
        clearCurrentRequest();
        callbacks.onProviderPurchaseSuccess(paymentPurchase);
    }

    @Override
    public void purchaseRequestCancelled(PaymentPurchase paymentPurchase) {
        clearCurrentRequest();
        callbacks.onProviderPurchaseCancelled(paymentPurchase);
    }

    @Override
    public void purchaseRequestFailed(PaymentError error, PaymentPurchase paymentPurchase) {
        clearCurrentRequest();
        pendingPurchaseUpdateCallback.onPurchaseFailed(paymentPurchase);
        callbacks.onProviderPurchaseFailed(error, paymentPurchase);
    }

    @Override
    public void purchaseRequestPending(PaymentPurchase paymentPurchase, Purchase pendingPurchase) {
        pendingPurchaseUpdateCallback.onAddPendingPurchase(pendingPurchase);
        clearCurrentRequest();
        callbacks.onProviderPurchasePending(paymentPurchase);
    }

    public void consume(PaymentPurchase paymentPurchase) {
        logger.debug("consuming: " + paymentPurchase.toString());
        ConsumeRequest consumeRequest = (ConsumeRequest) googleRequestFactory.create(GoogleRequestFactory.GoogleRequestType.CONSUME, billingClientWrapper);
        consumeRequest.setCurrentConsume(paymentPurchase);
        execute(consumeRequest);
    }

    @Override
    public void consumeRequestSuccess(PaymentPurchase paymentPurchase) {
        clearCurrentRequest();
        callbacks.onProviderPurchaseConsumeSuccess(paymentPurchase);
    }

    @Override
    public void consumeRequestFailed(PaymentError error, PaymentPurchase paymentPurchase) {
        clearCurrentRequest();
        callbacks.onProviderPurchaseConsumeFailed(error, paymentPurchase);
    }

    public GoogleRequest getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Resumes a stored request after reconnecting, relying on execute to let the same unexecuted
     * request through.
     */
    public void executeCurrentRequest() {
        execute(currentRequest);
    }

    /**
     * Aborts with the given error and clears the slot so that the next request can start; does
     * nothing when idle.
     */
    public synchronized void abortCurrentRequest(PaymentError paymentError) {
        if (currentRequest != null) {
            currentRequest.abort(paymentError);
            clearCurrentRequest();
        }
    }

    public String getCurrentRequestDebugName() {
        return (currentRequest != null ? currentRequest.getName() : "NO_REQUEST");
    }

    /**
     * When a request is already current, there are three cases. The same request that has already
     * run is ignored. A different request is aborted with PaymentProviderRequestInProgressError
     * and never stored. The same request not yet run falls through and is executed, which is how
     * executeCurrentRequest resumes a request held while disconnected.
     */
    private synchronized void execute(GoogleRequest request) {
        if (currentRequest != null) {
            if (currentRequest.equals(request) && currentRequest.isExecuted()) {
                logger.debug("request already in progress: " + currentRequest.getName());
                return;
            } else if (!currentRequest.equals(request) || currentRequest.isExecuted()) {
                request.abort(new PaymentError(ErrorCodes.PaymentProviderRequestInProgressError, "Aborting new request as another request: " + currentRequest.getName() + " is already in progress"));
                return;
            } else {
                logger.debug("executing current request after reconnecting:" + currentRequest.getName());
            }
        }
        currentRequest = request;
        // The request stays stored even when the client is not connected, so executeCurrentRequest
        // can run it later.
        if (billingClientStateHandler.isConnected(true)) {
            currentRequest.execute();
        }
    }

    private synchronized void clearCurrentRequest() {
        logger.debug("clearCurrentRequest - Clearing current request.");
        currentRequest = null;
    }

}
