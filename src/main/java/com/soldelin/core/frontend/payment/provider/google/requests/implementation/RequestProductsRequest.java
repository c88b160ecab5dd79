/*
 * Requests Google Play product details for a list of ids. It first asks for one-time products
 * ("inapp") and, when enabled and not every id came back, asks a second time for subscriptions
 * ("subs"). execute starts the chain, and requestProductsByType sends each query through the
 * billing client wrapper with this object as the listener. onProductDetailsResponse collects each
 * answer into receivedProductDetails, then processProductDetailsResponse decides whether to query
 * again or finish. Results go out through ProductRequestCallbacks as success with a copy of all
 * details, a mismatch list of ids that got no details, or failure with a PaymentError.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.google.BuildConfig;
import com.soldelin.core.frontend.payment.provider.google.BillingClientUtility;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.ProductRequestCallbacks;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Execute this request to get your products for the product id's you provide and are granted by google.
 *
 * NOTE: Please send in the product id list your application uses. Google automatically only provides
 * those product ids, which your application defined in the Google Play Console.
 */
@EqualsAndHashCode(callSuper = false)
public class RequestProductsRequest extends AbstractGoogleRequest implements ProductDetailsResponseListener {

    /**
     * Ids to query; setRequestedProducts appends to it, and the same list is sent with both the
     * inapp and the subs query, so it must be filled before execute.
     */
    private final List<String> requestedProducts = new ArrayList<>();

    /**
     * When true, a subs query follows an inapp query that returned fewer details than ids
     * requested; false unless set.
     */
    private boolean includeSubscriptions;
    /**
     * Type of the query in flight, set just before each query is sent;
     * shouldRequestSubscriptionsNext reads it so that at most one subs query follows the inapp
     * one.
     */
    @EqualsAndHashCode.Exclude
    private String requestingType;
    /**
     * Details gathered across both queries and never cleared, so the subs results are added to the
     * inapp results.
     */
    @EqualsAndHashCode.Exclude
    private final List<ProductDetails> receivedProductDetails = new ArrayList<>();
    @EqualsAndHashCode.Exclude
    private final ProductRequestCallbacks callbacks;
    /**
     * Play Store package version, used only in the text of the mismatch message.
     */
    private final String storePackageVersion;

    public RequestProductsRequest(final BillingClientWrapper billingClientWrapper, ProductRequestCallbacks callbacks, String storePackageVersion) {
        super(billingClientWrapper);
        this.callbacks = callbacks;
        this.storePackageVersion = storePackageVersion;
    }

    public RequestProductsRequest(final BillingClientWrapper billingClientWrapper, ProductRequestCallbacks callbacks) {
        // Without a store version, "Unknown" is written into mismatch messages.
        this(billingClientWrapper, callbacks, "Unknown");
    }

    public void setIncludeSubscriptions(boolean includeSubscriptions) {
        this.includeSubscriptions = includeSubscriptions;
    }

    public void setRequestedProducts(List<String> products) {
        // Appends rather than replaces, so two calls query the union; duplicate ids are kept and
        // count toward the size compared in processProductDetailsResponse.
        requestedProducts.addAll(products);
    }

    @Override
    public String getName() {
        return "RequestProductsRequest";
    }

    /**
     * see class javadoc, sends request to google
     */
    @Override
    public void execute() {
        // A second execute on the same object aborts with an in-progress error instead of starting
        // another query chain.
        if (isExecuted()) {
            this.abort(ErrorCodes.PaymentProductRequestInProgressError, "Product request is already in progress");
        } else if (requestedProducts.isEmpty()) {
            this.raiseFailed(new PaymentError(ErrorCodes.PaymentProductRequestError, "No products requested. Product request aborted."));
        } else {
            // Marked executed before the asynchronous query goes out, which is what the isExecuted
            // check above relies on to refuse a second run.
            this.setExecuted();
            // The chain always starts with one-time products; subscriptions are only queried
            // afterwards, from processProductDetailsResponse.
            this.requestProductsByType("inapp");
        }
    }

    /**
     * Sends the request to google for all requested products of the given type ("inapp" or "subs").
     */
    private void requestProductsByType(String requestingType) {
        this.logger.debug("requestProductsByType - type: " + requestingType);
        this.requestingType = requestingType;
        billingClientWrapper.queryProductDetailsAsync(requestedProducts, requestingType, this);
    }

    /**
     * Response from Google
     * <p>
     * Continues query for other type if second query is necessary and returns error or success response
     * after the whole queries have finished.
     */
    @Override
    public void onProductDetailsResponse(@NonNull final BillingResult billingResult, @Nullable final List<ProductDetails> productDetailsList) {
        // A successful result with a null list is only logged, so it counts as zero products
        // received and still goes on to processing.
        final boolean success = billingResult.getResponseCode() == BillingResponseCode.OK;
        this.logger.debug("onProductDetailsResponse - success: " + success);
        if (success) {
            if (productDetailsList != null) {
                this.logger.debug("onProductDetailsResponse - Requested products for: " + this.requestingType + " Received amount: " + productDetailsList.size());
                receivedProductDetails.addAll(productDetailsList);
            } else {
                this.logger.warning("onProductDetailsResponse - no products found!");
            }
        } else {
            // Feature not supported ends the chain at once with its own error, skipping the subs
            // query and mismatch handling. Any other failure code is reported and then processed
            // like an empty answer, so a failed inapp query can still be followed by a subs query.
            if (billingResult.getResponseCode() == BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                recordFailedResponse(billingResult);
                this.raiseFailed(new PaymentError(ErrorCodes.PaymentProviderFeatureNotSupportedError, "The current payment features are not supported. Please update the play store."));
                return;
            }
            recordFailedResponse(billingResult);
        }
        processProductDetailsResponse(billingResult);
    }

    private void recordFailedResponse(@NonNull BillingResult billingResult) {
        var errorMessage = MessageFormat.format("onProductDetailsResponse - failed with: {0} - {1}", billingResult.getResponseCode(), billingResult.getDebugMessage());
        ErrorReporting.getCurrent().log(errorMessage);
    }

    private void processProductDetailsResponse(@NonNull final BillingResult billingResult) {
        // Only send back list for the first request if second is not necessary. Send all results on second response or error in
        // first query for the first request.
        final int countReceivedProducts = receivedProductDetails.size();
        // Counts are compared, not ids. With 3 ids requested and 2 returned by inapp, a subs query
        // follows. If subs returns 1, the total is 3 and only success is raised. If subs returns
        // 0, success is raised with 2 and the third id is reported as a mismatch.
        final boolean receivedAllRequestedProducts = countReceivedProducts == requestedProducts.size();

        if (shouldRequestSubscriptionsNext(receivedAllRequestedProducts)) {
            this.requestProductsByType("subs");
        } else {
            // Success is raised only when at least one product arrived, and before any mismatch
            // callback, so a partial answer fires both success and mismatch.
            if (countReceivedProducts > 0) {
                this.raiseSuccess(new ArrayList<>(receivedProductDetails));
            }
            if (!receivedAllRequestedProducts) {
                handleMismatchedProducts(billingResult, countReceivedProducts);
            }
        }
    }

    private boolean shouldRequestSubscriptionsNext(boolean receivedAll) {
        // True only after the inapp query, so the subs response always ends the chain.
        return includeSubscriptions && !receivedAll && requestingType.equals("inapp");
    }

    private void handleMismatchedProducts(@NonNull final BillingResult billingResult, int countReceivedProducts) {
        // Missing ids are found by checking each requested id against the ids of the received
        // details; with 0 received, every requested id is listed.
        var receivedProductIds = new ArrayList<String>();
        for (var receivedProduct : this.receivedProductDetails) {
            receivedProductIds.add(receivedProduct.getProductId());
        }
        var mismatchingProductIds = new ArrayList<String>();
        for (String requestedId : this.requestedProducts) {
            if (!receivedProductIds.contains(requestedId)) {
                mismatchingProductIds.add(requestedId);
            }
        }
        this.raiseMismatch(mismatchingProductIds);

        // The billing result is the one from the last query, so after a subs query the code and
        // debug message describe that query, not the inapp one.
        final String errorMessage = String.format("Mismatched amount of products received. Requested: %s, Received: %s, Google Response: %s Message: %s Product id's without provider counterpart: %s", this.requestedProducts.size(),
                countReceivedProducts,
                BillingClientUtility.getBillingResponseCodeName(billingResult.getResponseCode()),
                billingResult.getDebugMessage() + " Billing ver: " + BuildConfig.BILLING_VERSION + " Play ver: " + this.storePackageVersion,
                mismatchingProductIds);

        // A partial answer was already delivered as success, so only a warning is logged; with
        // nothing received, the request also fails after the mismatch callback has fired.
        if (countReceivedProducts > 0) {
            this.logger.warning(errorMessage);
            // We only want to provide a log message here
        } else {
            this.raiseFailed(new PaymentError(ErrorCodes.PaymentProductRequestError, errorMessage));
        }
    }

    private void raiseSuccess(List<ProductDetails> productDetailsList) {
        this.callbacks.productsRequestSuccess(productDetailsList);
    }

    @Override
    protected void raiseFailed(@NonNull final PaymentError paymentError) {
        this.callbacks.productsRequestFailed(paymentError);
    }

    private void raiseMismatch(final List<String> missingProductIds) {
        this.callbacks.productsRequestMismatch(missingProductIds);
    }
}
