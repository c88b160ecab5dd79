/*
 * Exercises PaymentSessionApi's create, read, update and receipt calls against a payment server
 * started for each test on port 443. Each call that reports through callbacks is made blocking by
 * completing a CompletableFuture in its listener and waiting up to ten seconds, so a listener that
 * never fires fails the test by timeout. Failure listeners complete the future exceptionally with
 * the error's text, so an unexpected error makes get throw.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.google.gson.Gson;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.provider.google.ReceiptPayloadGoogle;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;


import paymentserver.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The session API against the payment server stand-in, which the test settings' hosts file puts on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSessionApiTest {
    private final PaymentConfig config = new PaymentConfig(PaymentEnvironment.STAGING, 42, "hoh", "w1", "google", "agent", "", false, "phone", 5000);
    private final PaymentSessionApi api = new PaymentSessionApi();
    private PaymentServer server;

    @Before
    public void startServer() throws Exception {
        server = PaymentServer.start(443);
        // The api needs this config before any request. failuresReachTheFailureListener shows that
        // a new api without it reports a null network request instance.
        api.setConfig(config);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private PaymentPurchase createSession(String productId) throws Exception {
        CompletableFuture<PaymentPurchase> created = new CompletableFuture<>();
        // On success the purchase comes back with its session filled in. On failure the future
        // completes exceptionally, so get throws.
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

    /** The receipt's outcome: null when accepted, else the error. */
    private PaymentError sendReceipt(PaymentPurchase purchase) throws Exception {
        // The receipt is attached first, so the payload built from the purchase can include it.
        purchase.providerReceipt = new ProviderReceipt("GPA.1", "purchase-token", "store-signature");
        String payload = new Gson().toJson(new ReceiptPayloadGoogle(purchase, config));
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

    /**
     * updateSession takes no listener, so this polls readSession every 50 ms, up to 100 times
     * (about 5 seconds plus the time of the reads), until the status differs from before. If the
     * status never changes, before is returned and the caller's assertion fails.
     */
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

        // A receipt is still accepted after the session was cancelled, and accepting it moves the
        // session to done.
        assertEquals(null, sendReceipt(purchase));
        assertEquals("done", readSession(purchase).status);
    }

    @Test
    public void receiptWithWrongTokenIsRefusedWithTheServersStatus() throws Exception {
        PaymentPurchase purchase = createSession("gold_100");
        // Keeps the session id but replaces the token with a wrong one. The server answers 403,
        // and the api maps that to PaymentWalletReceiptValidationError with the server's JSON body
        // quoted in the message.
        purchase.session = new PaymentSession(purchase.session.sessionId, "wrong", PaymentSession.OPEN_STATE);

        PaymentError error = sendReceipt(purchase);
        assertEquals(ErrorCodes.PaymentWalletReceiptValidationError, error.getErrorCode());
        assertTrue(error.getMessage(), error.getMessage().startsWith("sending provider receipt failed with response code 403 message: {"));
    }

    @Test
    public void failuresReachTheFailureListener() throws Exception {
        // With the server stopped, the connection is refused, so session creation fails with an IO
        // exception.
        server.stop();
        CompletableFuture<PaymentError> failed = new CompletableFuture<>();
        // This createSession overload takes no failure listener, so the failure goes to the
        // default listener set here. A success would instead complete the future with null.
        api.setDefaultSessionCreatedFailureListener((error, purchase) -> failed.complete(error));
        api.createSession(config, new PaymentPurchase("gold_100", "", "premium", "", 100), "google-play", purchase -> failed.complete(null));
        PaymentError error = failed.get(10, TimeUnit.SECONDS);
        assertEquals(ErrorCodes.PaymentWalletCreateSessionError, error.getErrorCode());
        assertTrue(error.getMessage(), error.getMessage().startsWith("session creation failed with io exception and message: Connection refused"));

        PaymentError[] missing = new PaymentError[1];
        // An api that never received setConfig fails synchronously inside createSession, so a
        // plain array is enough to carry the error out of the lambda.
        new PaymentSessionApi().createSession(config, new PaymentPurchase(), "google-play", purchase -> { }, (e, purchase) -> missing[0] = e);
        assertEquals("network request instance null; did you set the environment before?", missing[0].getMessage());
    }
}
