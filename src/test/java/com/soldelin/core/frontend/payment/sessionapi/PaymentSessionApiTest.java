package com.soldelin.core.frontend.payment.sessionapi;

import com.google.gson.Gson;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.network.PaymentNetworkClient;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

import android.app.Activity;

import com.soldelin.core.frontend.payment.PaymentService;
import com.soldelin.core.frontend.payment.callbacks.PaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.provider.PaymentProvider;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;


import paymentserver.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The session API against the payment server stand-in on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSessionApiTest {
    private final PaymentConfig config = new PaymentConfig(PaymentEnvironment.STAGING, 42, "hoh", "w1", "google", "agent", "", false, "phone", 5000);
    private final PaymentSessionApi api = new PaymentSessionApi();
    private PaymentServer server;

    @Before
    public void startServer() throws Exception {
        server = PaymentServer.start(0);
        api.setConfig(config);
        api.setCorporateSystemsNetworkRequest(new PaymentNetworkClient("https://127.0.0.1:" + server.getPort(), 5000));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private PaymentPurchase createSession(String productId) throws Exception {
        CompletableFuture<PaymentPurchase> created = new CompletableFuture<>();
        api.createSession(config, new PaymentPurchase(productId, "", "premium", "", 100), "google-play", created::complete,
                (error, purchase) -> created.completeExceptionally(new AssertionError(error.toString())));
        return created.get(10, TimeUnit.SECONDS);
    }

    private SessionGetResponse readSession(PaymentPurchase purchase) throws Exception {
        CompletableFuture<SessionGetResponse> read = new CompletableFuture<>();
        api.readSession(purchase, new SessionReadListener() {
            @Override
            public void onSessionReadSuccess(PendingPurchase p, SessionGetResponse response) {
                read.complete(response);
            }

            @Override
            public void onSessionReadFailure(PendingPurchase p, PaymentError error) {
                read.completeExceptionally(new AssertionError(error.toString()));
            }
        });
        return read.get(10, TimeUnit.SECONDS);
    }

    /** A receipt with the fields all providers share. */
    static class SharedReceiptPayload extends ReceiptPayload {
        SharedReceiptPayload(PaymentPurchase purchase, PaymentConfig config) throws JSONException {
            super(purchase, config);
        }

        @Override
        protected void assignProviderUniqueFields(PaymentPurchase purchase) {
        }
    }

    /** A store whose every purchase succeeds at once. */
    static class StoreProvider extends PaymentProvider {
        private boolean connected;

        @Override public String getProviderName() { return "test-store"; }
        @Override public String getStoreCountryCode() { return "DE"; }
        @Override protected String getStorePackageName() { return mainActivity.getPackageName(); }
        @Override public ReceiptPayload createReceiptPayload(PaymentPurchase purchase, PaymentConfig config) throws JSONException {
            return new SharedReceiptPayload(purchase, config);
        }
        @Override public void connect() { connected = true; callbacks.onProviderConnectSuccess(); }
        @Override public void disconnect() { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public void requestProducts(List<String> productIds) { }
        @Override public PaymentProduct getProduct(String productId) {
            return new PaymentProduct(productId, PaymentProductType.CONSUMABLE, 499, "EUR", "4,99 €", productId, "");
        }
        @Override public int getReceivedProductsCount() { return 0; }
        @Override public void purchase(PaymentPurchase purchase) { callbacks.onProviderPurchaseSuccess(purchase); }
        @Override public void purchase(PaymentPurchase purchase, PaymentProduct replacedProduct) { purchase(purchase); }
        @Override public void consume(PaymentPurchase purchase) { callbacks.onProviderPurchaseConsumeSuccess(purchase); }
        @Override public boolean canConsumePurchase(PaymentPurchase purchase) { return true; }
        @Override public void requestPendingPurchases() { }
        @Override public boolean isSubscriptionsSupported() { return false; }
        @Override public void setShouldRequestSubscriptions(boolean shouldRequestSubscriptions) { }
    }

    @Test
    public void purchaseThroughTheServiceIsSubmittedToTheWallet() throws Exception {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        PaymentCallbacks callbacks = (PaymentCallbacks) Proxy.newProxyInstance(PaymentCallbacks.class.getClassLoader(), new Class<?>[]{PaymentCallbacks.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        PaymentSessionApi serviceApi = new PaymentSessionApi();
        PaymentService service = new PaymentService(Robolectric.buildActivity(Activity.class).setup().get(), callbacks, serviceApi, new StoreProvider());
        service.initialize();
        service.connect(config);
        assertEquals("[onInitializationSuccess, onConnectSuccess]", calls.toString());
        calls.clear();
        serviceApi.setCorporateSystemsNetworkRequest(new PaymentNetworkClient("https://127.0.0.1:" + server.getPort(), 5000));

        PaymentPurchase purchase = new PaymentPurchase("gold_100", "", "premium", "", 100);
        service.purchase(purchase);
        assertEquals("onPurchaseSubmittedToWallet", calls.poll(10, TimeUnit.SECONDS));
        assertEquals("done", readSession(purchase).status);
    }

    /** The receipt's outcome: null when accepted, else the error. */
    private PaymentError sendReceipt(PaymentPurchase purchase) throws Exception {
        String payload = new Gson().toJson(new SharedReceiptPayload(purchase, config));
        CompletableFuture<PaymentError> sent = new CompletableFuture<>();
        api.sendProviderReceipt(purchase, "google-play", payload, new ProviderReceiptSentListener() {
            @Override
            public void onProviderReceiptSentSuccess(PaymentPurchase p) {
                sent.complete(null);
            }

            @Override
            public void onProviderReceiptSentFailure(PaymentPurchase p, PaymentError error) {
                sent.complete(error);
            }
        });
        return sent.get(10, TimeUnit.SECONDS);
    }

    private String statusAfterUpdate(PaymentPurchase purchase, String before) throws Exception {
        String status = before;
        for (int i = 0; i < 100 && status.equals(before); i++) {
            Thread.sleep(50);
            status = readSession(purchase).status;
        }
        return status;
    }

    @Test
    public void sessionIsCreatedReadUpdatedAndClosedByItsReceipt() throws Exception {
        PaymentPurchase purchase = createSession("gold_100");
        assertTrue(PaymentSession.isValid(purchase.session));
        assertEquals(PaymentSession.OPEN_STATE, purchase.session.state);

        SessionGetResponse read = readSession(purchase);
        assertEquals(purchase.session.sessionId, read.sessionId);
        assertEquals("gold_100", read.productId);
        assertEquals(42, read.playerId);
        assertEquals("open", read.status);

        api.updateSession(purchase, PaymentSession.CANCEL_STATE);
        assertEquals("cancel", statusAfterUpdate(purchase, "open"));

        assertEquals(null, sendReceipt(purchase));
        assertEquals("done", readSession(purchase).status);
    }

    @Test
    public void receiptWithWrongTokenIsRefusedWithTheServersStatus() throws Exception {
        PaymentPurchase purchase = createSession("gold_100");
        purchase.session = new PaymentSession(purchase.session.sessionId, "wrong", PaymentSession.OPEN_STATE);

        PaymentError error = sendReceipt(purchase);
        assertEquals(ErrorCodes.PaymentWalletReceiptValidationError, error.getErrorCode());
        assertTrue(error.getMessage(), error.getMessage().startsWith("sending provider receipt failed with response code 403 message: {"));
    }

    @Test
    public void failuresReachTheFailureListener() throws Exception {
        server.stop();
        CompletableFuture<PaymentError> failed = new CompletableFuture<>();
        api.setDefaultSessionCreatedFailureListener((error, purchase) -> failed.complete(error));
        api.createSession(config, new PaymentPurchase("gold_100", "", "premium", "", 100), "google-play", purchase -> failed.complete(null));
        PaymentError error = failed.get(10, TimeUnit.SECONDS);
        assertEquals(ErrorCodes.PaymentWalletCreateSessionError, error.getErrorCode());
        assertTrue(error.getMessage(), error.getMessage().startsWith("session creation failed with io exception and message: Connection refused"));

        PaymentError[] missing = new PaymentError[1];
        new PaymentSessionApi().createSession(config, new PaymentPurchase(), "google-play", purchase -> { }, (e, purchase) -> missing[0] = e);
        assertEquals("network request instance null; did you set the environment before?", missing[0].getMessage());
    }
}
