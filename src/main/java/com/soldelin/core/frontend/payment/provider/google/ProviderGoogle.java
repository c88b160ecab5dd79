/*
 * Implements the Google Play payment provider: it owns the billing client wrapper and wires it to
 * a connection-state handler, a request handler, a purchase handler and product storage, then
 * forwards PaymentProvider calls to them. onInitialization has to run before the other calls,
 * since it builds every collaborator not already set through the package-private setters. A
 * connection runs from connect or tryReconnect into connectInternal, and the state handler's
 * callbacks come back here either to run or abort the current request or to report connect success
 * or failure. Play Billing purchase updates arrive in onPurchasesUpdated and are matched to a
 * pending purchase, the current purchase request or the active purchase request.
 */
package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.soldelin.core.frontend.commons.StringUtils;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.google.BuildConfig;
import com.soldelin.core.frontend.payment.provider.PaymentProvider;
import com.soldelin.core.frontend.payment.provider.ProviderDiagnostics;
import com.soldelin.core.frontend.payment.provider.google.products.ProductsStorage;
import com.soldelin.core.frontend.payment.provider.google.purchases.PendingPurchaseUpdateListener;
import com.soldelin.core.frontend.payment.provider.google.purchases.PurchaseHandler;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapperFactory;
import com.soldelin.core.frontend.payment.provider.google.requests.GoogleRequestHandler;
import com.soldelin.core.frontend.payment.provider.google.requests.ProductUpdateListener;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ProviderGoogle extends PaymentProvider implements PurchasesUpdatedListener, ProductUpdateListener, PendingPurchaseUpdateListener, BillingClientStateUpdateListener {

	public final static String PROVIDER_NAME = "google-play";

	/**
	 * Package-private so they can be set before initialization; onInitialization creates only the
	 * collaborators that are still null.
	 */
	BillingClientWrapperFactory billingClientWrapperFactory;
	BillingClientWrapper billingClientWrapper;

	private ProductsStorage productsStorage;
	private PurchaseHandler purchaseHandler;
	private GoogleRequestHandler requestHandler;
	private BillingClientStateHandler billingClientStateHandler;

	/**
	 * Defaults to true; requestProducts and requestPendingPurchases also require the client to
	 * support the subscriptions feature before asking for subscriptions.
	 */
	private boolean shouldRequestSubscriptions = true;
	/**
	 * Stays null until the billing config callback after a successful setup delivers a country.
	 */
	private String storeCountryCode;

	void setBillingClientWrapperFactory(final BillingClientWrapperFactory billingClientWrapperFactory) {
		this.billingClientWrapperFactory = billingClientWrapperFactory;
	}

	void setRequestHandler(GoogleRequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	void setPurchaseHandler(PurchaseHandler purchaseHandler) {
		this.purchaseHandler = purchaseHandler;
	}

	void setProductsStorage(ProductsStorage productsStorage) {
		this.productsStorage = productsStorage;
	}

	void setBillingClientStateHandler(BillingClientStateHandler billingClientStateHandler) {
		this.billingClientStateHandler = billingClientStateHandler;
	}

	@Override
	protected String getStorePackageName() {
		return "com.android.vending";
	}

	@Override
	public ReceiptPayload createReceiptPayload(final PaymentPurchase purchase, PaymentConfig config) throws JSONException {
		return new ReceiptPayloadGoogle(purchase, config);
	}

	@Override
	public boolean isConnected() {
		return this.billingClientStateHandler.isConnected();
	}

	private boolean isBillingClientConnected() {
		// Looks only at the wrapped client and ignores the handler's tracked state, so connect can
		// see a live client even while the handler still says CONNECTING.
		return this.billingClientWrapper != null && this.billingClientWrapper.getConnectionState() == BillingClient.ConnectionState.CONNECTED;
	}

	@Override
	public boolean isSubscriptionsSupported() {
		// Queries the current wrapper directly, so it needs onInitialization to have created one
		// first.
		BillingResult result = this.billingClientWrapper.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	@Override
	public void setShouldRequestSubscriptions(boolean shouldRequestSubscriptions) {
		// This variable will prevent Subscription requests to be sent
		this.shouldRequestSubscriptions = shouldRequestSubscriptions;
	}

	@Override
	public PaymentProduct getProduct(String productId) {
		return this.productsStorage.getPaymentProduct(productId);
	}

	@Override
	public int getReceivedProductsCount() {
		return this.productsStorage.getReceivedProductsCount();
	}

	@Override
	protected void onInitialization() {
		//CS:OFF VisibilityModifierCheck FOR 10 LINES
		if (this.billingClientWrapperFactory == null) {
			this.billingClientWrapperFactory = new BillingClientWrapperFactory();
		}
		if (this.billingClientWrapper == null) {
			// Built in dependency order: the state handler needs the wrapper, the request handler
			// needs both the wrapper and the state handler, and the purchase handler needs
			// productsStorage.
			this.billingClientWrapper = this.billingClientWrapperFactory.create(this.mainActivity, this);
			// config is given to the wrapper here and again each time connectInternal creates a
			// replacement.
			this.billingClientWrapper.config = config;
		}
		if (this.billingClientStateHandler == null) {
			this.billingClientStateHandler = new BillingClientStateHandler(this.billingClientWrapper, this, (ProviderDiagnosticsGoogle)diagnostics);
		}

		if (this.productsStorage == null) {
			this.productsStorage = new ProductsStorage();
		}
		if (this.requestHandler == null) {
			this.requestHandler = new GoogleRequestHandler(callbacks, this.mainActivity, this, this.billingClientWrapper, this,
					this.billingClientStateHandler, this.diagnostics.getStorePackageVersion());
		}
		if (this.purchaseHandler == null) {
			this.purchaseHandler = new PurchaseHandler(this.productsStorage, this.callbacks);
		}

		ErrorReporting.getCurrent().setCustomKey("Google Billing Client Version", BuildConfig.BILLING_VERSION);
	}

	@Override
	protected ProviderDiagnostics createDiagnostics() {
		return new ProviderDiagnosticsGoogle(this.mainActivity);
	}

	@Override
	public void connect() {
		logger.debug("connect - connecting");
		// Three cases: a live client with a request in flight gets no state change and no
		// callback; a live client with no request is marked CONNECTED and reported at once;
		// anything else is marked CONNECTING and a connection is started, whose result comes back
		// through onBillingSetupFinished.
		if (this.requestHandler.getCurrentRequest() != null && isBillingClientConnected()) {
			logger.verbose("connect - Another request " + this.requestHandler.getCurrentRequest().getName() + " is currently in progress.");
		} else if (isBillingClientConnected()) {
			logger.verbose("connect - Client is already connected.");
			this.billingClientStateHandler.setConnectionState(BillingClientStateHandler.ConnectionState.CONNECTED);
			this.callbacks.onProviderConnectSuccess();
		} else {
			this.billingClientStateHandler.setConnectionState(BillingClientStateHandler.ConnectionState.CONNECTING);
			this.connectInternal();
		}
	}

	private void connectInternal() {
		// Start or restart connection attempt
		logger.debug("connectInternal - connecting");
		// A wrapper in CLOSED or DISCONNECTED state is ended and replaced, and the new one is
		// pushed to the request handler and the state handler so all three share it; a wrapper
		// that is CONNECTING or CONNECTED is reused.
		if (this.billingClientWrapper.getConnectionState() == BillingClient.ConnectionState.CLOSED ||
				this.billingClientWrapper.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
			// A closed or disconnected BillingClient instance is replaced by a fresh one
			this.billingClientWrapper.endConnection();
			this.billingClientWrapper = this.billingClientWrapperFactory.create(this.mainActivity, this);
			this.billingClientWrapper.config = config;
			this.requestHandler.setBillingClientWrapper(this.billingClientWrapper);
			this.billingClientStateHandler.setBillingClientWrapper(this.billingClientWrapper);
		}
		logger.verbose("connectInternal - new billing client: " + billingClientWrapper);

		// Runs for both a new and a reused wrapper, right before the connection starts.
		this.requestHandler.updateBillingClientWrapper(this.billingClientWrapper);
		logger.verbose("connectInternal - starting connection");
		// The state handler is the setup listener, so its state must already be CONNECTING or
		// RECONNECTING here for the result to be routed correctly; connect and tryReconnect set it
		// first.
		this.billingClientWrapper.startConnection(this.billingClientStateHandler);
	}

	@Override
	public void onBillingClientSetupFinished(boolean isReconnect) {
		// The store account's country arrives with the billing config, after the setup.
		this.billingClientWrapper.getBillingConfigAsync((billingResult, billingConfig) -> {
			if (billingConfig != null) {
				this.storeCountryCode = billingConfig.getCountryCode();
			}
		});
		// A request waiting on the connection takes precedence: it is executed, and no
		// connect-success callback is sent, even for a first connect.
		if (this.requestHandler.getCurrentRequest() != null) {
			this.requestHandler.executeCurrentRequest();
			return;
		}

		// A successful reconnect with no waiting request sends nothing to callbacks.
		if (!isReconnect) {
			this.callbacks.onProviderConnectSuccess();
		}
	}

	@Override
	public void onBillingClientSetupFailed(PaymentError error, boolean isReconnect) {
		// Mirrors the success path: a waiting request is aborted with the error instead of getting
		// a connect-failed callback, and a failed reconnect with no request is silent.
		if (this.requestHandler.getCurrentRequest() != null) {
			this.requestHandler.abortCurrentRequest(error);
		} else if (!isReconnect) {
			this.callbacks.onProviderConnectFailed(error);
		}
	}

	@Override
	public void onBillingClientDisconnected() {

	}

	@Override
	public void tryReconnect() {
		// Marks RECONNECTING first so the setup result carries the reconnect flag;
		// BillingClientStateHandler.isConnected(true) calls this method through its listener.
		this.billingClientStateHandler.setConnectionState(BillingClientStateHandler.ConnectionState.RECONNECTING);
		this.connectInternal();
	}

	@Override
	public void disconnect() {
		logger.verbose("Disconnecting provider");
		// The state is cleared and the current request is aborted before the connection ends, and
		// the abort message names the request that was cut off.
		this.billingClientStateHandler.setConnectionState(BillingClientStateHandler.ConnectionState.DISCONNECTED);
		this.requestHandler.abortCurrentRequest(new PaymentError(ErrorCodes.PaymentStoreNotConnectedError, "Provider::disconnect - Abort " + this.requestHandler.getCurrentRequestDebugName()));
		this.billingClientWrapper.endConnection();
	}

	@Override
	public void requestProducts(List<String> skus) {
		// Subscriptions are requested only when the client supports the feature and the flag
		// allows it.
		this.requestHandler.requestProducts(skus, isSubscriptionsSupported() && shouldRequestSubscriptions);
	}

	@Override
	public void requestPendingPurchases() {
		this.requestHandler.requestPendingPurchases(isSubscriptionsSupported() && shouldRequestSubscriptions);
	}

	@Override
	public void purchase(PaymentPurchase purchase) {
		purchase(purchase, null);
	}

	@Override
	public void purchase(PaymentPurchase purchase, PaymentProduct paymentProduct) {
		logger.debug("purchase - purchasing: " + purchase.toString());
		final String productIdentifier = purchase.getProductIdentifier();
		ProductDetails productDetail = this.productsStorage.getProductDetail(productIdentifier);
		PurchaseRequest request = this.requestHandler.purchase(purchase, productDetail, paymentProduct);
		// Registered as the active purchase so onPurchasesUpdated can still reach it through the
		// purchase handler when no PurchaseRequest is current.
		this.purchaseHandler.setActivePurchaseRequest(request);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int response = billingResult.getResponseCode();
		logger.debug("onPurchasesUpdated - Billing result: " + response);


		// A non-OK result or a null or empty list has no purchase to match, so it goes only to the
		// active purchase request; for example, USER_CANCELED with null purchases ends here. The
		// boolean result of updateActivePurchaseRequest is not used on this path.
		if (response != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
			// Log purchase processing errors for logging purposes
			logger.verbose("ProviderGoogle::onPurchaseUpdated - Google purchase response code: " + response + " - List of purchases: " + purchases + " " + billingResult.getDebugMessage());

			// Check if an active purchase is to be updated
			this.purchaseHandler.updateActivePurchaseRequest(billingResult, purchases);
			return;
		}

		for (Purchase purchase : purchases) {
			// Handle purchases for different sources
			logger.verbose("onPurchasesUpdated - resolving purchase for: " + purchase.toString());
			// Matching order: a known pending purchase first, then the request handler's current
			// PurchaseRequest, then the active purchase request, and last a new pending purchase;
			// each of the first three returns from the whole method.
			if (this.purchaseHandler.pendingPurchasesContains(purchase)) {
				// Try to update an existing pending purchase request to finish the purchase
				this.purchaseHandler.handlePendingPurchaseUpdate(purchase);
				return;
			} else {
				if (this.requestHandler.getCurrentRequest() instanceof PurchaseRequest) {
					PurchaseRequest purchaseRequest = (PurchaseRequest)this.requestHandler.getCurrentRequest();
					// The whole purchase list is passed, not only the purchase being looked at.
					purchaseRequest.onPurchaseUpdated(billingResult, purchases);
					return;
				}
				if (this.purchaseHandler.updateActivePurchaseRequest(billingResult, purchases)) {
					return;
				}
				// There is no active purchase update otherwise
				// Try to handle purchase like its a pending purchase
				// This will queue a new purchase request
				if (!this.purchaseHandler.handlePendingPurchaseUpdate(purchase)) {
					// This indicates a purchase we didn't request
					this.callbacks.onProviderPurchaseFailed(new PaymentError(ErrorCodes.PaymentProductInvalidError, "Update for purchase received but no pending or active purchase found for: " + purchase), null);
				}
			}
		}
	}

	@Override
	public void consume(PaymentPurchase purchase) {
		this.requestHandler.consume(purchase);
	}

	@Override
	public boolean canConsumePurchase(PaymentPurchase purchase){
		// A purchase can be consumed with a complete provider receipt, or without one when it is
		// marked as an external purchase.
		return this.isProviderReceiptValid(purchase.providerReceipt) || purchase.isExternalPurchase;
	}

	private boolean isProviderReceiptValid(ProviderReceipt providerReceipt){
		if(providerReceipt == null){
			return false;
		}

		// Valid means non-null with a non-empty id, token and signature; if any one is missing,
		// the receipt is invalid.
		boolean isTokenPresent = !StringUtils.isEmpty(providerReceipt.token);
		boolean isSignaturePresent = !StringUtils.isEmpty(providerReceipt.signature);
		return !StringUtils.isEmpty(providerReceipt.id) && isTokenPresent && isSignaturePresent;
	}

	/*
			 BILLING CLIENT UPDATE LISTENER
	*/
	@Override
	public void onProductListUpdate(ArrayList<PaymentProduct> products) {
		// These listener callbacks only forward into product storage and the purchase handler,
		// which getProduct, purchase and onPurchasesUpdated later read from.
		this.productsStorage.setProducts(products);
	}

	@Override
	public void onProductDetailsUpdate(Map<String, ProductDetails> productDetails) {
		this.productsStorage.setProductDetails(productDetails);
	}

	@Override
	public void onAddPendingPurchase(Purchase purchase) {
		this.purchaseHandler.addPendingPurchase(purchase);
	}

	@Override
	public void onReceivePendingPurchases(List<Purchase> googlePurchases) {
		// The Play purchases are converted through the purchase handler before success is reported
		// to callbacks.
		final List<PendingPurchase> paymentPurchases = this.purchaseHandler.getPendingPurchases(googlePurchases);
		this.callbacks.onProviderPendingPurchasesRequestSuccess(paymentPurchases);
	}

	@Override
	public void onPurchaseFailed(PaymentPurchase purchase) {
		// Clears the active purchase so a later update is not matched to the failed one.
		this.purchaseHandler.resetActivePurchaseRequest();
	}

	@Override
	public String getStoreCountryCode() {
		// Null until the billing config callback started in onBillingClientSetupFinished has
		// delivered a country.
		return this.storeCountryCode;
	}

	@Override
	public String getProviderName() {
		return PROVIDER_NAME;
	}
}
