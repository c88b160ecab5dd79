package com.soldelin.core.frontend.payment;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.soldelin.core.frontend.payment.callbacks.PaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.StatusMessage;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.PaymentProvider;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;
import com.soldelin.core.frontend.payment.sessionapi.ProviderReceiptSentListener;
import com.soldelin.core.frontend.payment.sessionapi.SessionReadListener;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;
import com.soldelin.core.frontend.payment.storage.AndroidFileStorage;
import com.soldelin.core.frontend.payment.storage.SessionStorage;
import com.soldelin.core.frontend.payment.storage.SessionsCache;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class PaymentService implements PaymentProviderCallbacks {

    public static final String DEFAULT_PROVIDER_NAME = "com.soldelin.core.frontend.payment.provider.google.ProviderGoogle";

    private static final LocalLogger logger = new LocalLogger("PaymentService");

    /**
     * How long the store may take to answer a request, or the resolving of pending purchases may go
     * without progress, before this facade treats it as failed.
     */
    private static final long PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS = 30 * 1000L;

    private final Activity mainActivity;
    private final PaymentProvider provider;
    private final PaymentCallbacks paymentCallbacks;
    private final List<PendingPurchase> pendingPurchases = new ArrayList<>();
    private final List<PaymentPurchase> rebuiltPendingPurchasesWithData = new ArrayList<>();
    private final PaymentSessionApi paymentSessionApi;
    /** Purchases picked up without the player having confirmed them. Keyed by provider receipt token. */
    private final Map<String, PaymentPurchase> unconfirmedExternalPurchases = new HashMap<>();
    private Scheduler scheduler = new ExecutorScheduler();
    private SessionStorage sessionStorage;
    private PaymentConfig config;
    private PaymentProduct productToBeReplaced;
    private volatile boolean isResolvingPendingPurchases;
    private boolean providerInitialized;
    private boolean resolveExternalRewards;
    /** Whether the pending purchases are resolved right after the running request finished. */
    private boolean autoResolvePendingPurchases;
    private final PaymentError configMissingError;
    private volatile boolean requestingPendingPurchases;
    private volatile boolean requestingProducts;
    /** Set when the store did not answer the running products request in time; later responses are dropped. */
    private volatile boolean productsRequestTimedOut;
    /** Cancels the timeout of the running products request. */
    private Scheduler.Cancellable productsRequestTimeout;
    /** Scheduler time at which the running pending purchases work started. */
    private long pendingPurchasesWorkStartedAtInMs;
    /**
     * Cancels the timeout of the running pending purchases request. Non-null strictly between a
     * request being sent and any response, success or failure, arriving.
     */
    private Scheduler.Cancellable pendingPurchasesRequestTimeout;
    /**
     * Cancels the timeout of the resolving pending purchases work. Non-null strictly between a
     * resolve run starting and finishing, timing out or being superseded.
     */
    private Scheduler.Cancellable resolvingPendingPurchasesTimeout;

    /**
     * Android Constuctor - uses the default provider
     *
     * @param mainActivity    the main activity object
     * @param paymentCallbacks the payment callbacks of the game engine
     * @param paymentSessionApi the payment session api
     */
    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks, PaymentSessionApi paymentSessionApi) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, DEFAULT_PROVIDER_NAME);
    }

    /**
     * Android Constuctor - requires providerClassName
     *
     * @param mainActivity    the main activity object
     * @param paymentCallbacks the payment callbacks of the game engine
     * @param paymentSessionApi the payment session api
     * @param providerClassName the provider class name of the payment provider to load
     */
    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks, PaymentSessionApi paymentSessionApi, String providerClassName) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, createProvider(providerClassName));
    }

    /**
     * @param mainActivity    the main activity object
     * @param paymentCallbacks the payment callbacks of the game engine
     * @param paymentSessionApi the payment session api
     * @param provider the provider to use
     */
    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks, PaymentSessionApi paymentSessionApi, PaymentProvider provider) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, createAndroidSessionStorage(mainActivity, provider), provider);
    }

    /**
     * @param mainActivity        the main activity object
     * @param paymentCallbacks    the payment callbacks of the game engine
     * @param paymentSessionApi   the payment session api
     * @param sessionStorage      the session storage
     */
    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks, PaymentSessionApi paymentSessionApi, SessionStorage sessionStorage) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, sessionStorage, DEFAULT_PROVIDER_NAME);
    }

    /**
     * @param mainActivity        the main activity object
     * @param paymentCallbacks    the payment callbacks of the game engine
     * @param paymentSessionApi   the payment session api
     * @param sessionStorage      the session storage
     * @param providerClassName   the provider to create
     */
    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks, PaymentSessionApi paymentSessionApi, SessionStorage sessionStorage, String providerClassName) {
        this(mainActivity, paymentCallbacks, paymentSessionApi, sessionStorage, createProvider(providerClassName));
    }

    /**
     * @param mainActivity      the main activity object
     * @param paymentCallbacks  the payment callbacks of the game engine
     * @param paymentSessionApi the payment session api
     * @param sessionStorage    the session storage
     * @param provider the provider
     */
    public PaymentService(Activity mainActivity, PaymentCallbacks paymentCallbacks, PaymentSessionApi paymentSessionApi, SessionStorage sessionStorage, PaymentProvider provider) {
        if (mainActivity == null) {
            throw new NullPointerException("PaymentService MainActivity is null!");
        }
        if (provider == null) {
            throw new NullPointerException("constructor - Could not load any provider!");
        }

        logger.debug("constructor - Loaded Provider: " + provider.getProviderName());

        logger.debug("constructor - creating instance of payment service; getting instance for provider");

        this.mainActivity = mainActivity;
        this.paymentCallbacks = paymentCallbacks;
        this.provider = provider;
        this.paymentSessionApi = paymentSessionApi;
        // Session creation failures with no listener of their own are reported as purchase
        // failures. A null session api fails here with a NullPointerException.
        paymentSessionApi.setDefaultSessionCreatedFailureListener(this::onSessionCreatedFailure);
        this.sessionStorage = sessionStorage;

        this.configMissingError = new PaymentError(ErrorCodes.PaymentConfigurationInvalidError, "Payment configuration is invalid at this time. Did you call Connect?");
    }

    /**
     * Sessions are kept per provider name in one file in the app's private storage.
     */
    private static SessionStorage createAndroidSessionStorage(Activity mainActivity, PaymentProvider provider) {
        AndroidFileStorage fileStorage = new AndroidFileStorage(mainActivity.getApplicationContext(), "ig_payment_sessions.json");
        return new SessionsCache(fileStorage, provider.getProviderName());
    }

    private void onSessionCreatedFailure(PaymentError paymentError, PaymentPurchase paymentPurchase) {
        productToBeReplaced = null;
        raisePurchaseFailed(paymentError, paymentPurchase);
    }

    /**
     * Initializes the payment provider. Must call this before anything.
     */
    public void initialize() {
        // A second call reports success again without initializing the provider a second time.
        if (providerInitialized) {
            onProviderInitializationSuccess();
            return;
        }
        if (provider == null) {
            onProviderInitializationFailed(new PaymentError(ErrorCodes.PaymentStoreUnavailableError, "Provider not found!"));
            return;
        }
        Log.d("Payment", "Build type: release");
        provider.initialize(mainActivity, this);
        // Sessions are loaded on every initialize that reaches the provider, even if provider
        // initialization fails later.
        sessionStorage.load();
    }

    /**
     * Set the locale of the library to use on frontend.
     *
     * @param locale of the library
     */
    public void setLocale(String locale){
        Loca.setLocale(locale);
    }

    /**
     * @return the provider name
     */
    public String getProviderName() {
        return provider.getProviderName();
    }

    public boolean isDirectToCustomerOptionAllowed() {
        // Throws IllegalStateException when not connected. A null country code counts as not
        // allowed.
        return Objects.equals(getStoreCountryCode(), "US");
    }

    /**
     * Returns the country code of the connected store account, as reported by the provider.
     * Only available once the connect has succeeded - otherwise throws an IllegalStateException.
     *
     * @return the country code (e.g. "US"), or null if the provider cannot report one
     */
    public String getStoreCountryCode() {
        if (provider == null || !provider.isConnected()) {
            throw new IllegalStateException("Provider not connected. Must wait for connection to succeed before calling getStoreCountryCode().");
        }
        String storeCountryCode = provider.getStoreCountryCode();
        if (storeCountryCode == null) {
            ErrorReporting.getCurrent().logNonFatalEvent("PaymentService.getStoreCountryCode - store country code is null");
        }
        return storeCountryCode;
    }

    /**
     * Can be used to test error flows. Reports a purchase failure with the configuration missing error
     * to the payment callbacks.
     * Internal Use Only.
     */
    public void forceError() {
        paymentCallbacks.onPurchaseFailed(configMissingError, new PaymentPurchase());
    }

    @Override
    public void onProviderInitializationSuccess() {
        providerInitialized = true;
        paymentCallbacks.onInitializationSuccess();
    }

    @Override
    public void onProviderInitializationFailed(PaymentError error) {
        providerInitialized = false;
        paymentCallbacks.onInitializationFailed(error);
    }

    /**
     * Connect to provider
     */
    public void connect(PaymentConfig config) throws IllegalStateException {
        if (config == null) {
            PaymentError configurationNullError = new PaymentError(ErrorCodes.PaymentConfigurationInvalidError, "Payment configuration is null.");
            logger.error("connect - failed. Error: " + configurationNullError);
            onProviderConnectFailed(configurationNullError);
            return;
        }
        logger.debug("connect - connecting to provider with config: " + config);
        if (!providerInitialized) {
            PaymentError providerNotInitializedError = new PaymentError(ErrorCodes.PaymentStoreUnavailableError, "Provider not initialized.");
            logger.warning("connect - failed. Error: " + providerNotInitializedError);
            onProviderConnectFailed(providerNotInitializedError);
            return;
        }
        final boolean connected = isConnected();
        // Reconnecting with an equal config while connected is answered at once without touching
        // the provider.
        if (connected && this.config != null && this.config.equals(config)) {
            onProviderConnectSuccess();
            return;
        }
        // The provider gets the config before validation. If validate throws, the provider already
        // holds the new config while this service keeps the old one.
        provider.config = config;

        // Set the configuration
        setConfigurationInternal(config);

        StatusMessage.PlayerId = String.valueOf(config.getPlayerId());
        ErrorReporting.getCurrent().setCustomKey("player", String.valueOf(config.getPlayerId()));
        ErrorReporting.getCurrent().setCustomKey("market", String.valueOf(config.getMarket()));

        provider.connect();
    }

    void setConfigurationInternal(PaymentConfig configuration) throws NullPointerException {
        logger.debug("setConfigurationInternal - set config");
        if (configuration == null) {
            throw new NullPointerException("configuration is null");
        }
        configuration.validate();

        // also set the config in sessionAPI
        paymentSessionApi.setConfig(configuration);
        BuildInfo buildInfo = new BuildInfo(mainActivity);
        paymentSessionApi.setDebugMessage(buildInfo.createDebugMessage());
        ErrorReporting.getCurrent().setCustomKey("MobilePaymentLibraryVersion", buildInfo.getBuildVersion());

        provider.setShouldRequestSubscriptions(configuration.isShouldRequestSubscriptions());
        // The config is stored last, so a config that fails validation never counts as set for the
        // null checks elsewhere.
        config = configuration;
    }

    void setSessionStorageInternal(SessionStorage sessionStorage) {
        this.sessionStorage = sessionStorage;
    }

    /**
     * Internal Use Only. Used to set the internal Scheduler.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    void setSchedulerInternal(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Disconnect from provider
     */
    public void disconnect() {
        logger.debug("disconnect - disconnecting from provider");

        provider.disconnect();
    }

    /**
     * @return If the current connection with the provider is set or not
     */
    public boolean isConnected() {
        return provider.isConnected();
    }

    /**
     * Requests the products from the payment provider
     *
     * @param productIds the product IDs of the products we want to request
     */
    public void requestProducts(List<String> productIds) {
        logger.debug("requestProducts - requesting products: " + Arrays.toString(productIds.toArray()));

        if (config == null) {
            logger.error(configMissingError.getMessage());
            onProviderProductsRequestFailed(configMissingError);
            return;
        }

        if (productIds.isEmpty()) {
            paymentCallbacks.onProductsRequestFailed(new PaymentError(ErrorCodes.PaymentProductRequestError, "Cannot request products with empty productId list"));
        } else {
            // Clearing the flag here lets responses be accepted again. Responses still in flight
            // from a request that timed out earlier can then also get through.
            productsRequestTimedOut = false;
            // Only the first of overlapping calls starts a timeout, so it measures from the oldest
            // call that has not been answered.
            if (!requestingProducts) {
                requestingProducts = true;
                startProductsRequestTimeout();
            }
            provider.requestProducts(productIds);
        }
    }

    /**
     * Start and cancel are synchronized so a handle is never replaced while another call is
     * cancelling it.
     */
    private synchronized void startProductsRequestTimeout() {
        cancelProductsRequestTimeout();
        productsRequestTimeout = scheduler.schedule(this::onProductsRequestTimedOut, PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS);
    }

    private synchronized void cancelProductsRequestTimeout() {
        if (productsRequestTimeout == null) {
            return;
        }
        productsRequestTimeout.cancel();
        productsRequestTimeout = null;
    }

    private void onProductsRequestTimedOut() {
        if (!requestingProducts) {
            return;
        }
        logger.error("onProductsRequestTimedOut - The store did not answer the products request within "
                + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                + "ms. Treating it as failed so that the next request can run.");
        ErrorReporting.getCurrent().logNonFatalEvent("PaymentService.onProductsRequestTimedOut - The store did not answer the products request within "
                + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                + "ms. Treating it as failed so that the next request can run.");
        requestingProducts = false;
        // From now on responses are dropped until the next requestProducts call clears this flag.
        productsRequestTimedOut = true;
        // The store is told to give up, so the running request no longer blocks the next one.
        provider.abandonActiveRequests();
        paymentCallbacks.onProductsRequestFailed(new PaymentError(ErrorCodes.PaymentStoreNotReachableError,
                "The store did not answer the products request within "
                        + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                        + "ms. Treating it as failed so that the next request can run."));
    }

    @Override
    public void onProviderProductsRequestSuccess(List<PaymentProduct> productList) {
        logger.debug("onProviderProductsRequestSuccess - products amount received: " + productList.size());
        if (isProductsResponseUnexpected("onProviderProductsRequestSuccess")) {
            return;
        }
        finishProductsRequest();
        paymentCallbacks.onProductsRequestSuccess(productList);
    }

    @Override
    public void onProviderProductsRequestFailed(PaymentError error) {
        logger.debug("onProviderProductsRequestFailed - error: " + error.toString());
        // An in-progress error belongs to a new call while the earlier one is still running. It is
        // passed on without ending that request or touching its timeout, and it is not dropped
        // even after a timeout.
        if (error.getErrorCode() == ErrorCodes.PaymentProductRequestInProgressError) {
            // The running request stays active, so its timeout is kept.
            paymentCallbacks.onProductsRequestFailed(error);
            return;
        }
        if (isProductsResponseUnexpected("onProviderProductsRequestFailed")) {
            return;
        }
        finishProductsRequest();
        paymentCallbacks.onProductsRequestFailed(error);
    }

    private void finishProductsRequest() {
        cancelProductsRequestTimeout();
        requestingProducts = false;
    }

    private boolean isProductsResponseUnexpected(String caller) {
        // Responses are dropped only after a timeout. Otherwise any response is taken as the
        // answer to the running request.
        if (!productsRequestTimedOut) {
            return false;
        }
        logger.warning(caller + " - dropped a response of a products request that timed out before.");
        return true;
    }

    @Override
    public void onProviderProductsRequestMismatch(List<String> mismatchedProductIdsLeft) {
        paymentCallbacks.onProductsRequestMismatch(mismatchedProductIdsLeft);
    }

    /**
     * Purchase a single product.
     *
     * @param purchase an object of type {@link PaymentPurchase} which represents a purchase
     */
    public void purchase(PaymentPurchase purchase) {
        purchase(purchase, null);
    }

    /**
     * Purchase a single product.
     *
     * @param purchase an object of type {@link PaymentPurchase} which represents a purchase
     * @param replacedProductId the id of the product to be replaced. If null a normal purchase will be made
     */
    public void purchase(PaymentPurchase purchase, String replacedProductId) {
        logger.debug("purchase - starting purchase");

        // New purchases are refused while pending purchases are being resolved. The resolve steps
        // share the receipt listener, which branches on isResolvingPendingPurchases.
        if (!validatePurchaseEntry(purchase)) return;

        PaymentProduct product = provider.getProduct(purchase.getProductIdentifier());

        if (product == null) {
            String errorMessage = "Product not cached. Have you requested this product yet?. Product: " + purchase;
            PaymentError paymentError = new PaymentError(ErrorCodes.PaymentProductNotCachedError, errorMessage);
            raisePurchaseFailed(paymentError, purchase);
            return;
        }

        if (product.isSubscription() && !provider.isSubscriptionsSupported()) {
            PaymentError paymentError = new PaymentError(ErrorCodes.PaymentProviderFeatureNotSupportedError,
                    "A subscriptions product was requested to be bought but subscriptions as a feature is not available.");
            raisePurchaseFailed(paymentError, purchase);
            return;
        }

        // If Product will be replaced, cache it
        if (replacedProductId != null) {
            PaymentProduct productReplaced = provider.getProduct(replacedProductId);

            if (productReplaced == null) {
                String errorMessage = "Replacement Product not cached. Have you requested this product yet?. Replacement Product Id: " + replacedProductId;
                logger.error("purchase - " + errorMessage);
                PaymentError paymentError = new PaymentError(ErrorCodes.PaymentProductNotCachedError, errorMessage);
                raisePurchaseFailed(paymentError, purchase);
                return;
            }

            if (productReplaced.isSubscription() && !provider.isSubscriptionsSupported()) {
                PaymentError paymentError = new PaymentError(ErrorCodes.PaymentProviderFeatureNotSupportedError,
                        "A subscriptions product was requested to be replaced but subscriptions as a feature is not available.");
                raisePurchaseFailed(paymentError, purchase);
                return;
            }

            // The product to replace is kept in a field and read inside the asynchronous session
            // callback. It is cleared there or when the session creation fails, so each value is
            // used by one purchase only.
            productToBeReplaced = productReplaced;
        }

        // The product must be set before the session is created, since the session request and the
        // provider purchase both use it.
        purchase.product = product;

        paymentSessionApi.createSession(config, purchase, provider.getProviderName(), sessionPurchase -> {
            // The session is stored before the store flow starts. A purchase found as pending
            // later, for example after a restart, can then be matched to its session through
            // sessionStorage.read.
            sessionStorage.add(sessionPurchase);

            if (productToBeReplaced == null) {
                provider.purchase(purchase);
            } else {
                PaymentProduct paymentProduct = productToBeReplaced;
                productToBeReplaced = null;

                provider.purchase(purchase, paymentProduct);
            }
        });
    }

    /**
     * Complete the processing of the purchase
     *
     * @param purchase the purchase object which needs to be consumed
     */
    public void consume(PaymentPurchase purchase) {
        logger.debug("consume - completing purchase");
        if (config == null) {
            logger.error(configMissingError.getMessage());
            onProviderPurchaseConsumeFailed(configMissingError, purchase);
            return;
        }

        // A purchase the provider cannot consume is reported as a consume failure. While
        // resolving, that also removes it from the queue.
        if (!provider.canConsumePurchase(purchase)) {
            String errorMessage = "Invalid Receipt: " + ((purchase.providerReceipt == null) ? "null" : purchase.providerReceipt.toString())
                    + ".\nWas this item ever purchased?";
            PaymentError paymentError = new PaymentError(ErrorCodes.PaymentProviderItemNotOwnedError, errorMessage);
            onProviderPurchaseConsumeFailed(paymentError, purchase);
            return;
        }

        provider.consume(purchase);
    }

    /**
     * Retrieve a list of pending purchases and optionally execute them
     */
    public void requestPendingPurchases(boolean autoResolvePendingPurchases) {
        requestPendingPurchases(autoResolvePendingPurchases, false);
    }

    /**
     * Retrieve a list of pending purchases and optionally execute them.
     * If resolveExternalRewards is true, external purchases are also picked up and reported through
     * onExternalPurchasesFound once the pending purchases were resolved.
     */
    public void requestPendingPurchases(boolean autoResolvePendingPurchases, boolean resolveExternalRewards) {
        logger.debug("requestPendingPurchases - requesting pending purchases");

        if (config == null) {
            logger.error(configMissingError.getMessage());
            paymentCallbacks.onPendingPurchasesRequestFailed(configMissingError);
            return;
        }

        // A second request is refused while a request or resolve run is active. It is let through
        // only when that run is stale; the old work is then dropped. This means a store that never
        // answers cannot block pending purchases for good.
        if (requestingPendingPurchases || isResolvingPendingPurchases) {
            if (!isPendingPurchasesWorkStale()) {
                logger.warning("requestPendingPurchases - Aborted this pending request because a previous one was still in progress. This may be part of the regular control flow.");
                paymentCallbacks.onPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentPendingPurchaseRequestInProgressError,
                        "Aborted this pending request because a previous one was still in progress. This may be part of the regular control flow."));
                return;
            }
            logger.warning("requestPendingPurchases - The previous pending purchases run has been in progress for longer than "
                    + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                    + "ms without finishing. Superseding it with this request.");
            ErrorReporting.getCurrent().logNonFatalEvent("PaymentService.requestPendingPurchases - The previous pending purchases run has been in progress for longer than "
                    + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                    + "ms without finishing. Superseding it with this request.");
            abandonPendingPurchasesWork();
        }

        // The flags must be set before the provider is called. A response that arrives
        // synchronously inside provider.requestPendingPurchases is only accepted while
        // requestingPendingPurchases is true.
        this.autoResolvePendingPurchases = autoResolvePendingPurchases;
        this.requestingPendingPurchases = true;
        this.resolveExternalRewards = resolveExternalRewards;
        startPendingPurchasesRequestTimeout();

        provider.requestPendingPurchases();
    }

    private synchronized void startPendingPurchasesRequestTimeout() {
        cancelPendingPurchasesRequestTimeout();
        pendingPurchasesWorkStartedAtInMs = scheduler.nowInMs();
        pendingPurchasesRequestTimeout = scheduler.schedule(this::onPendingPurchasesRequestTimedOut, PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS);
    }

    private boolean isPendingPurchasesWorkStale() {
        // The pending-purchases run counts as stale once 30000 ms have passed since it last
        // started or made progress. The start time is shared by the request phase and the resolve
        // phase, and each resolve step resets it. Example: started at 5000, now 35000, gives 30000
        // >= 30000, so the run is stale and a new request may supersede it.
        return scheduler.nowInMs() - pendingPurchasesWorkStartedAtInMs >= PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS;
    }

    /** Drops any accumulated pending work so a stale run can be handed over to a new request. */
    private void abandonPendingPurchasesWork() {
        cancelPendingPurchasesRequestTimeout();
        cancelResolvingPendingPurchasesTimeout();
        requestingPendingPurchases = false;
        isResolvingPendingPurchases = false;
        pendingPurchases.clear();
        rebuiltPendingPurchasesWithData.clear();
    }

    /**
     * Clearing the handle after cancelling keeps the rule that it is non-null only while a request
     * is running.
     */
    private synchronized void cancelPendingPurchasesRequestTimeout() {
        if (pendingPurchasesRequestTimeout == null) {
            return;
        }
        pendingPurchasesRequestTimeout.cancel();
        pendingPurchasesRequestTimeout = null;
    }

    private void onPendingPurchasesRequestTimedOut() {
        if (!requestingPendingPurchases) {
            // The response arrived in the same instant the timeout fired and won the race. Nothing left to do.
            return;
        }
        logger.error("onPendingPurchasesRequestTimedOut - The store did not answer the pending purchases request within "
                + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                + "ms. Treating it as failed so that the next request can run.");
        ErrorReporting.getCurrent().logNonFatalEvent("PaymentService.onPendingPurchasesRequestTimedOut - The store did not answer the pending purchases request within "
                + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                + "ms. Treating it as failed so that the next request can run.");
        // The timeout goes through the normal failure handler. That clears
        // requestingPendingPurchases and reports the failure once, the same way a real store
        // failure would.
        onProviderPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentStoreNotReachableError,
                "The store did not answer the pending purchases request within "
                        + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                        + "ms. Treating it as failed so that the next request can run."));
    }

    private synchronized void startResolvingPendingPurchasesTimeout() {
        cancelResolvingPendingPurchasesTimeout();
        pendingPurchasesWorkStartedAtInMs = scheduler.nowInMs();
        resolvingPendingPurchasesTimeout = scheduler.schedule(this::onResolvingPendingPurchasesTimedOut, PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS);
    }

    private synchronized void cancelResolvingPendingPurchasesTimeout() {
        if (resolvingPendingPurchasesTimeout == null) {
            return;
        }
        resolvingPendingPurchasesTimeout.cancel();
        resolvingPendingPurchasesTimeout = null;
    }

    private void onResolvingPendingPurchasesTimedOut() {
        if (!isResolvingPendingPurchases) {
            // The last consume resolved the work in the same instant the timeout fired and won the race.
            return;
        }
        logger.error("onResolvingPendingPurchasesTimedOut - Resolving the pending purchases made no progress for "
                + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                + "ms. Ending the run so that the shop is usable again. Purchases that are still unresolved are picked up by the next request.");
        ErrorReporting.getCurrent().logNonFatalEvent("PaymentService.onResolvingPendingPurchasesTimedOut - Resolving the pending purchases made no progress for "
                + PENDING_PURCHASES_REQUEST_TIMEOUT_IN_MS
                + "ms. Ending the run so that the shop is usable again. Purchases that are still unresolved are picked up by the next request.");
        continuePendingPurchaseFinished();
    }

    private boolean hasPendingPurchasesToBeProcessed() {
        return !rebuiltPendingPurchasesWithData.isEmpty();
    }

    private void continueProcessingPendingPurchasesIfNeeded() {
        if (isResolvingPendingPurchases) {
            if (hasPendingPurchasesToBeProcessed()) {
                continuePendingPurchases();
            } else {
                continuePendingPurchaseFinished();
            }
        }
    }

    /**
     * External purchases parked during the run are reported before the finished callback. The game
     * sees them only once nothing else is being resolved.
     */
    private void continuePendingPurchaseFinished() {
        logger.debug("continuePendingPurchaseFinished - Finished continuing pending purchases.");
        // Also runs from the resolve timeout. Purchases still in rebuiltPendingPurchasesWithData
        // are left there; only the flag is cleared, and the next request's success clears the
        // list.
        cancelResolvingPendingPurchasesTimeout();
        isResolvingPendingPurchases = false;
        if (!unconfirmedExternalPurchases.isEmpty()) {
            paymentCallbacks.onExternalPurchasesFound(new ArrayList<>(unconfirmedExternalPurchases.values()));
        }
        paymentCallbacks.onContinuePendingPurchasesFinished();
    }

    /**
     * Continue to execute the pending purchases requested from provider
     */
    public void continuePendingPurchases() {
        if (!hasPendingPurchasesToBeProcessed()) {
            continuePendingPurchaseFinished();
            return;
        }

        isResolvingPendingPurchases = true;
        // The timeout is restarted on every step, so it limits the time without progress, not the
        // length of the whole run.
        startResolvingPendingPurchasesTimeout();

        // The head of the list is always processed. Each step must end in the purchase being
        // removed, by consume success, consume failure or parking, or the same purchase would be
        // handled again.
        PaymentPurchase currentPurchase = rebuiltPendingPurchasesWithData.get(0);

        // Second pass for a purchase whose receipt was sent. It is consumed whether sending
        // succeeded or failed, because both listener branches come back here while resolving.
        if (currentPurchase.isValidationRequested) {
            consume(currentPurchase);
            return;
        }
        // A session the server already marked done needs no receipt validation and is consumed
        // directly.
        if (PaymentSession.isValid(currentPurchase.session) && currentPurchase.session.state.equals("done")) {
            logger.verbose("continuePendingPurchases - consume pending purchase " + currentPurchase);
            consume(currentPurchase);
        } else if (currentPurchase.isExternalPurchase) {
            handleExternalPurchase(currentPurchase);
        } else {
            logger.verbose("continuePendingPurchases - sendProviderReceipt from pending game purchases " + currentPurchase);
            // Validate the receipt first; the purchase is consumed on the next pass
            currentPurchase.isValidationRequested = true;
            sendProviderReceipt(currentPurchase);
        }
    }

    public String createPaymentSessionTrackingId() {
        if (config == null) {
            // Returns an empty string until connect has set a config.
            return "";
        }
        return config.createPaymentSessionTrackingId();
    }

    @Override
    public void onProviderConnectSuccess() {
        logger.debug("onProviderConnectSuccess - on connect success");
        paymentCallbacks.onConnectSuccess();
    }

    @Override
    public void onProviderConnectFailed(PaymentError connectionFailureError) {
        logger.debug("onProviderConnectFailed - on connection failure: " + connectionFailureError.toString());
        paymentCallbacks.onConnectFailed(connectionFailureError);
    }

    @Override
    public void onProviderPendingPurchasesRequestSuccess(List<PendingPurchase> pendingPurchaseList) {
        logger.debug("onProviderPendingPurchasesRequestSuccess - pending purchases requested successfully; received " + pendingPurchaseList.size() + " pending purchases");
        if (isPendingPurchasesResponseUnexpected("onProviderPendingPurchasesRequestSuccess")) {
            return;
        }
        // Only the request timeout is cancelled here. While the stored sessions are being read, no
        // timeout runs, but requestingPendingPurchases stays true. Only the staleness check in
        // requestPendingPurchases can free a run that hangs in this phase.
        cancelPendingPurchasesRequestTimeout();
        // A new result replaces all work from an earlier run, including parked external purchases
        // that were not yet resolved.
        rebuiltPendingPurchasesWithData.clear();
        pendingPurchases.clear();
        unconfirmedExternalPurchases.clear();

        for (PendingPurchase pendingPurchase : pendingPurchaseList) {
            // Kept: completed purchases that are not external, and every external purchase when
            // external rewards were asked for. For external purchases the purchased flag is not
            // checked.
            if ((pendingPurchase.purchased && !pendingPurchase.isExternalPurchase) ||
                    pendingPurchase.isExternalPurchase && resolveExternalRewards) {
                pendingPurchases.add(pendingPurchase);
            }
        }
        // Outdated sessions are checked against the full store list, not the filtered one, so a
        // session whose purchase was filtered out is still not treated as outdated.
        removeOutdatedSessions(pendingPurchaseList);

        processPendingPurchases();
    }

    /**
     * Sessions the storage treats as outdated against the store list are marked failed on the
     * server. A fresh PaymentPurchase only carries the session to the update call.
     */
    private void removeOutdatedSessions(List<PendingPurchase> pendingPurchaseList) {
        Iterable<PaymentSession> paymentSessionList = sessionStorage.removeOutdated(pendingPurchaseList);
        for (PaymentSession paymentSession : paymentSessionList) {
            PaymentPurchase paymentPurchase = new PaymentPurchase();
            paymentPurchase.session = paymentSession;
            paymentSessionApi.updateSession(paymentPurchase, "failed");
            logger.debug("removeOutdatedSessions - removed outdated session: " + paymentSession);
        }
    }

    @Override
    public void onProviderPendingPurchaseFound(PendingPurchase pendingPurchase) {
        // A purchase pushed by the provider without a session is matched with the one stored when
        // it was bought.
        if (!PaymentSession.isValid(pendingPurchase.session)) {
            pendingPurchase.session = this.sessionStorage.read(pendingPurchase);
            ErrorReporting.getCurrent().log("onProviderPendingPurchaseFound - restoring session from storage: " + pendingPurchase.session);
        }
        PaymentPurchase purchase = new PaymentPurchase(pendingPurchase);
        rebuiltPendingPurchasesWithData.add(purchase);

        continuePendingPurchases();
    }

    @Override
    public void onProviderPendingPurchasesRequestFailed(PaymentError error) {
        logger.debug("onProviderPendingPurchasesRequestFailed - Error: " + error.toString());
        if (isPendingPurchasesResponseUnexpected("onProviderPendingPurchasesRequestFailed")) {
            return;
        }
        cancelPendingPurchasesRequestTimeout();
        requestingPendingPurchases = false;
        paymentCallbacks.onPendingPurchasesRequestFailed(error);
    }

    /**
     * Only acts on a response of a request that is currently running. A response that arrives after its
     * request timed out is stale and would overwrite newer data.
     */
    private boolean isPendingPurchasesResponseUnexpected(String caller) {
        // requestingPendingPurchases stays true from the request until processPendingPurchases has
        // drained the list. Any response outside that window is dropped, including one that comes
        // after a timeout or after the work was abandoned.
        if (requestingPendingPurchases) {
            return false;
        }
        logger.warning(caller + " - dropped a response that arrived without a running request. "
                + "The request most likely timed out before.");
        return true;
    }

    @Override
    public void onProviderPurchaseSuccess(PaymentPurchase paymentPurchase) {
        logger.debug("onProviderPurchaseSuccess - on product purchased successfully; " + paymentPurchase.toString());
        sendProviderReceipt(paymentPurchase);
    }

    @Override
    public void onProviderPurchaseFailed(PaymentError paymentError, PaymentPurchase purchase) {
        logger.debug("onProviderPurchaseFailed - Error: " + paymentError.toString() + ", Purchase: " + purchase);
        paymentSessionApi.updateSession(purchase, "failed");
        raisePurchaseFailed(paymentError, purchase);
    }

    @Override
    public void onProviderPurchaseCancelled(PaymentPurchase purchase) {
        logger.verbose("onProviderPurchaseCancelled - on purchase cancelled by user; " + purchase.toString());
        paymentSessionApi.updateSession(purchase, "cancel");
        paymentCallbacks.onPurchaseCancelled(purchase);
    }

    @Override
    public void onProviderPurchasePending(PaymentPurchase paymentPurchase) {
        paymentPurchase.setStatusMessage(new StatusMessage(122, LocaKey.Google_PendingPurchaseStarted, "The user has initiated a purchase but has not yet completed it. We are waiting for payment confirmation from Google. In some cases (e.g. physical vouchers), this can take multiple days. If the purchase is not completed within 3 days, it will be cancelled."));
        logger.debug("onProviderPurchasePending - Purchase: " + paymentPurchase);
        paymentCallbacks.onPurchasePending(paymentPurchase);
    }

    /**
     * Handles a normal purchase and continues processing pending purchases
     *
     * @param paymentPurchase the purchase for which to send the provider receipt
     */
    private void sendProviderReceipt(PaymentPurchase paymentPurchase) {
        sendProviderReceipt(paymentPurchase, new ProviderReceiptSentListener() {
            @Override
            public void onProviderReceiptSentSuccess(PaymentPurchase paymentPurchase) {
                logger.debug("onProviderReceiptSentSuccess - on provider receipt sent; " + paymentPurchase.toString());
                // While resolving, both outcomes go on to the next step. Otherwise the game hears
                // about success through the wallet callback, and a failure also marks the session
                // as failed.
                if (isResolvingPendingPurchases) {
                    continuePendingPurchases();
                } else {
                    paymentCallbacks.onPurchaseSubmittedToWallet(paymentPurchase);
                }
            }

            @Override
            public void onProviderReceiptSentFailure(PaymentPurchase paymentPurchase, PaymentError paymentError) {
                logger.debug("onProviderReceiptSentFailed - on provider receipt not sent with error " + paymentError.toString());
                if (isResolvingPendingPurchases) {
                    continuePendingPurchases();
                } else {
                    onProviderPurchaseFailed(paymentError, paymentPurchase);
                }
            }
        });
    }

    /**
     * Validates the provider receipt through the payment.
     *
     * @param paymentPurchase the purchase for which to send the provider receipt
     * @param listener the callback to notify on success/failure
     */
    private void sendProviderReceipt(PaymentPurchase paymentPurchase, ProviderReceiptSentListener listener) {
        logger.debug("sendProviderReceipt - giving payment the provider receipt; " + paymentPurchase.toString());

        String receiptPayloadJson;
        try {
            ReceiptPayload receiptPayload = provider.createReceiptPayload(paymentPurchase, config);
            receiptPayloadJson = new Gson().toJson(receiptPayload);
            logger.debug("createReceiptPayloadJson - json: " + receiptPayloadJson);
        } catch (JSONException e) {
            logger.debug("onProviderReceiptSentFailed - getReceiptPayloadJson failed to build the payload ");
            // A payload that cannot be built is handled like a failed send: the resolve run goes
            // on, or the purchase fails and its session is marked as failed.
            if (isResolvingPendingPurchases) {
                continuePendingPurchases();
            } else {
                onProviderPurchaseFailed(
                    new PaymentError(ErrorCodes.PaymentJsonSerializationError, "getReceiptPayloadJson failed to build the payload"),
                    paymentPurchase
                );
            }
            return;
        }
        paymentSessionApi.sendProviderReceipt(paymentPurchase, provider.getProviderName(), receiptPayloadJson, listener);
    }

    private void raisePurchaseFailed(PaymentError paymentError, PaymentPurchase purchase) {
        logger.debug("raisePurchaseFailed - Error: " + paymentError.toString() + ", Purchase: " + purchase);
        paymentCallbacks.onPurchaseFailed(paymentError, purchase);
    }

    @Override
    public void onProviderPurchaseConsumeSuccess(PaymentPurchase paymentPurchase) {
        logger.debug("onProviderPurchaseConsumeSuccess - purchase completed; " + paymentPurchase.toString());
        this.sessionStorage.remove(paymentPurchase);
        paymentCallbacks.onConsumeSuccess(paymentPurchase);
        // Removal relies on PaymentPurchase equality. A purchase not in the queue leaves the queue
        // unchanged.
        rebuiltPendingPurchasesWithData.remove(paymentPurchase);
        continueProcessingPendingPurchasesIfNeeded();
    }

    @Override
    public void onProviderPurchaseConsumeFailed(PaymentError paymentError, PaymentPurchase purchase) {
        logger.debug("onProviderPurchaseConsumeFailed - Error: " + paymentError.toString() + ", Purchase ID: " + purchase.getProductIdentifier());
        paymentCallbacks.onConsumeFailed(paymentError, purchase);
        rebuiltPendingPurchasesWithData.remove(purchase);
        continueProcessingPendingPurchasesIfNeeded();
    }

    /**
     * Creates an instance of Provider based on given class name
     */
    public static PaymentProvider createProvider(String clazz) {
        logger.debug("PaymentService.createProvider - creating provider: " + clazz);
        try {
            // The provider class needs a no-argument constructor. Any failure, including a missing
            // class, becomes an IllegalStateException.
            return (PaymentProvider) Class.forName(clazz).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            // The exception from the provider's own constructor is reported instead of the
            // reflection wrapper.
            if (t instanceof InvocationTargetException && t.getCause() != null) {
                t = t.getCause();
            }
            throw new IllegalStateException("Could not create the payment provider '" + clazz + "': " + t, t);
        }
    }

    /**
     * Works through pendingPurchases one at a time. Each entry is removed first, rebuilt, possibly
     * after an asynchronous session read, then added to rebuiltPendingPurchasesWithData. That
     * re-enters this method until the list is empty.
     */
    private void processPendingPurchases() {
        logger.debug("processPendingPurchases - processing pending purchases");
        if (!pendingPurchases.isEmpty()) {
            PendingPurchase pendingPurchase = pendingPurchases.remove(0);

            logger.debug("processPendingPurchasesWithoutState - set current purchase from pending purchase; " + pendingPurchase.toString());

            // Without a valid session from the store, a non-external purchase falls back to the
            // session saved when it was bought. External purchases never had a local session.
            if (!PaymentSession.isValid(pendingPurchase.session) && !pendingPurchase.isExternalPurchase) {
                pendingPurchase.session = this.sessionStorage.read(pendingPurchase);
            }
            if (PaymentSession.isValid(pendingPurchase.session)) {
                paymentSessionApi.readSession(pendingPurchase, new SessionReadListener() {
                    @Override
                    public void onSessionReadSuccess(PendingPurchase readPurchase, SessionGetResponse sessionGetResponse) {
                        logger.debug("onGetSessionSuccess - on session for purchase received " + sessionGetResponse.toString());
                        // The rebuilt purchase takes its reward data from the server session. The
                        // market bonus, one-time bonus and subscription fields stay at their zero,
                        // false or empty defaults.
                        PaymentPurchase paymentPurchase = new PaymentPurchase(
                                sessionGetResponse.productId,
                                sessionGetResponse.signature,
                                sessionGetResponse.featureMainType,
                                sessionGetResponse.featureSubType,
                                sessionGetResponse.premiumAmount,
                                sessionGetResponse.payload,
                                sessionGetResponse.locale,
                                sessionGetResponse.crmTargetId,
                                0,
                                0,
                                false,
                                sessionGetResponse.bonusPremiumAmount,
                                sessionGetResponse.bonusExpiresAt,
                                "",
                                0,
                                0,
                                0,
                                sessionGetResponse.revenueUsedPercentage,
                                null,
                                null
                        );
                        // A product the store already supplied wins over one built from the
                        // session response.
                        if (pendingPurchase.product == null) {
                            paymentPurchase.product = new PaymentProduct(sessionGetResponse);
                        } else {
                            paymentPurchase.product = pendingPurchase.product;
                        }

                        paymentPurchase.session = new PaymentSession(sessionGetResponse.sessionId, sessionGetResponse.token, sessionGetResponse.status);
                        paymentPurchase.providerReceipt = pendingPurchase.providerReceipt;
                        paymentPurchase.providerPurchaseData = pendingPurchase.providerPurchaseData;
                        processPendingPurchases(paymentPurchase);
                    }

                    @Override
                    public void onSessionReadFailure(PendingPurchase pendingPurchase, PaymentError paymentError) {
                        logger.debug("onGetSessionFailed - on session for purchase failed with error " + paymentError.toString());
                        PaymentPurchase paymentPurchase = new PaymentPurchase(pendingPurchase);
                        // Dropping the session makes continuePendingPurchases treat this purchase
                        // as unvalidated, so its receipt is sent again rather than consumed
                        // straight away. External purchases are the exception.
                        paymentPurchase.session = null;
                        processPendingPurchases(paymentPurchase);
                    }
                });
            } else {
                processPendingPurchases(new PaymentPurchase(pendingPurchase));
            }
        } else {
            // All entries are rebuilt. The request phase ends here, not when the store answered.
            requestingPendingPurchases = false;
            List<PaymentPurchase> toBeReturned = new ArrayList<>(rebuiltPendingPurchasesWithData);
            // Regular pending purchases report through onPendingPurchasesRequestSuccess; the external
            // ones through onExternalPurchasesFound once the pending purchases were resolved.
            toBeReturned.removeIf(purchase -> purchase.isExternalPurchase);
            paymentCallbacks.onPendingPurchasesRequestSuccess(toBeReturned);
            // Resolving starts only after the game got the list, so the success callback always
            // comes before any consume callback of this run.
            if (autoResolvePendingPurchases) {
                continuePendingPurchases();
            }
        }
    }

    /**
     * Checks if configuration is set, and the game is in a valid state for purchases. If invalid, reports
     * the failure through the payment callbacks and returns false.
     */
    private boolean validatePurchaseEntry(PaymentPurchase purchase) {
        if (config == null) {
            logger.error(configMissingError.getMessage());

            paymentCallbacks.onPurchaseFailed(configMissingError, purchase);
            return false;
        }

        if (isResolvingPendingPurchases) {
            String alreadyInProgressErrorMessage = "Starting a new purchase is currently not allowed. Reason(s):\n"
                    + "Pending purchases are being resolved.\n";
            logger.error("purchase - " + alreadyInProgressErrorMessage);

            PaymentError purchaseAlreadyInProgressError = new PaymentError(ErrorCodes.PaymentPurchaseAlreadyInProgressError, alreadyInProgressErrorMessage);
            paymentCallbacks.onPurchaseFailed(purchaseAlreadyInProgressError, purchase);
            return false;
        }

        return true;
    }

    /**
     * Parks a received external purchase until the player confirms it through resolveExternalPurchase,
     * and continues with the remaining pending purchases.
     */
    void handleExternalPurchase(PaymentPurchase currentPurchase) {
        logger.debug("handleExternalPurchase - parking for player confirmation: " + currentPurchase.getProductIdentifier());
        // Parked under the receipt token, which resolveExternalPurchase later takes as its key. A
        // second purchase with the same token replaces the first.
        unconfirmedExternalPurchases.put(currentPurchase.getProviderReceiptToken(), currentPurchase);
        // Removing the purchase from the queue counts as progress for this step, so the run can
        // move on without consuming it.
        rebuiltPendingPurchasesWithData.remove(currentPurchase);
        continueProcessingPendingPurchasesIfNeeded();
    }

    /**
     * Resolves an external purchase the player did not confirm on this device.
     *
     * A session is created with the data of the given offer, then the receipt is sent. Once it was
     * accepted, the purchase is consumed like any other purchase.
     *
     * @param providerReceiptToken the token under which the unconfirmed purchase was reported through
     *                             onExternalPurchasesFound
     * @param paidOffer the offer to take the signature, payload and amounts from
     */
    public void resolveExternalPurchase(String providerReceiptToken, PaymentPurchase paidOffer) {
        logger.debug("resolveExternalPurchase - resolving external purchase for token " + providerReceiptToken);
        PaymentPurchase externalPurchase = unconfirmedExternalPurchases.get(providerReceiptToken);

        // The config check comes first so that this failure can still report the parked purchase
        // if one exists for the token.
        if (config == null) {
            logger.error(configMissingError.getMessage());
            paymentCallbacks.onPurchaseFailed(configMissingError, externalPurchase == null ? new PaymentPurchase() : externalPurchase);
            return;
        }
        if (externalPurchase == null) {
            logger.error("resolveExternalPurchase - No unconfirmed external purchase known for the given token. Was it already resolved?");
            paymentCallbacks.onPurchaseFailed(new PaymentError(
                    ErrorCodes.PaymentProviderItemNotOwnedError,
                    "No unconfirmed external purchase known for the given token. Was it already resolved?"
            ), new PaymentPurchase());
            return;
        }
        // The offer's signature is required. It is what the server session is created with in
        // place of the player's own confirmation.
        if (paidOffer == null || paidOffer.signature == null || paidOffer.signature.length() == 0) {
            logger.error("resolveExternalPurchase - No offer with an external purchase signature was given for the purchase to resolve.");
            paymentCallbacks.onPurchaseFailed(new PaymentError(
                    ErrorCodes.PaymentExternalPurchaseOfferInvalidError,
                    "No offer with an external purchase signature was given for the purchase to resolve."
            ), externalPurchase);
            return;
        }

        PaymentPurchase sessionPurchase = buildExternalPurchaseSessionRequest(externalPurchase, paidOffer);

        paymentSessionApi.createSession(config, sessionPurchase, provider.getProviderName(), sessionCreatedPurchase -> {
            // Stored like a normal purchase, so the session can be found again if consuming is
            // interrupted.
            sessionStorage.add(sessionCreatedPurchase);
            sendProviderReceipt(sessionCreatedPurchase, new ProviderReceiptSentListener() {
                @Override
                public void onProviderReceiptSentSuccess(PaymentPurchase paymentPurchase) {
                    logger.debug("resolveExternalPurchase - receipt accepted, consuming; " + paymentPurchase);
                    // The token is removed only after the receipt was accepted. On any failure
                    // before that, the purchase stays parked and this method can be called again
                    // with the same token.
                    unconfirmedExternalPurchases.remove(providerReceiptToken);
                    // Outside a resolve run, consume callbacks do not advance any queue.
                    // continueProcessingPendingPurchasesIfNeeded only acts while resolving.
                    consume(paymentPurchase);
                }

                @Override
                public void onProviderReceiptSentFailure(PaymentPurchase paymentPurchase, PaymentError error) {
                    // The purchase stays in the unconfirmed list, so it can be resolved again.
                    logger.debug("resolveExternalPurchase - receipt not sent, leaving the purchase pending: " + error);
                    paymentCallbacks.onPurchaseFailed(error, paymentPurchase);
                }
            });
        });
    }

    /**
     * Reward-defining values come from the paid offer: signature, feature types, amounts, payload,
     * revenue share and origin. Store identity, locale, market bonus and subscription data come
     * from the external purchase. The receipt data is carried over so the same store purchase is
     * validated and consumed.
     */
    private PaymentPurchase buildExternalPurchaseSessionRequest(PaymentPurchase externalPurchase, PaymentPurchase paidOffer) {
        PaymentPurchase sessionPurchase = new PaymentPurchase(
                externalPurchase.getProductIdentifier(),
                paidOffer.signature,
                paidOffer.featureMainType,
                paidOffer.featureSubType,
                paidOffer.premiumAmount,
                paidOffer.developerPayload,
                externalPurchase.locale,
                externalPurchase.crmTrackingId,
                externalPurchase.marketBonusAbsolute,
                externalPurchase.marketBonusPercental,
                externalPurchase.oneTimeBonusApplicable,
                paidOffer.bonusPremiumAmount,
                paidOffer.bonusExpiresAt,
                externalPurchase.subscriptionRuntimeType,
                externalPurchase.subscriptionRuntimeValue,
                externalPurchase.subscriptionPayoutIntervalInMinutes,
                externalPurchase.subscriptionIntervalPremiumAmount,
                paidOffer.revenueUsedPercentage,
                externalPurchase.pointsBlockedUntil,
                paidOffer.paymentSessionOrigin
        );
        sessionPurchase.product = externalPurchase.product;
        sessionPurchase.providerReceipt = externalPurchase.providerReceipt;
        sessionPurchase.providerPurchaseData = externalPurchase.providerPurchaseData;
        sessionPurchase.purchased = externalPurchase.purchased;
        sessionPurchase.isExternalPurchase = true;
        return sessionPurchase;
    }

    /**
     * INTERNAL USE ONLY
     * Adds a rebuilt pending purchase and continues with the next pending purchase.
     * @param purchase the currently processed pending purchase
     */
    void processPendingPurchases(PaymentPurchase purchase) {
        // The queue grows in the order sessions were read. The first purchase read is resolved
        // first.
        rebuiltPendingPurchasesWithData.add(purchase);
        processPendingPurchases();
    }

    PaymentConfig getPaymentConfig() {
        return config;
    }
}
