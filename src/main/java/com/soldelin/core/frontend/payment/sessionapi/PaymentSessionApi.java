/*
 * Talks to the backend session service through a PaymentNetworkClient: it creates a session for a
 * purchase, updates its status, reads it back and forwards provider receipts. setConfig, or the
 * package-private setter, must run first, because every public call checks for a network client
 * and fails or just logs when it is missing. Requests are serialized to JSON with Gson and sent
 * with shared JSON and API version headers, plus a Token header taken from the purchase's session
 * where one is valid. Results arrive asynchronously through PaymentNetworkClientCallbacks and are
 * passed to the caller's listeners as success or PaymentError; updateSession only logs its
 * outcome.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentWalletCreateSessionError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentWalletGetSessionError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentWalletReceiptValidationError;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.network.PaymentNetworkClient;
import com.soldelin.core.frontend.payment.network.PaymentNetworkClientCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationRequest;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionUpdateRequest;

import java.util.HashMap;

/**
 * Main Payment Session Api class.
 * <p>
 * It provides a straightforward interface to create(and update) a session on the
 * Corporate Systems
 */
public class PaymentSessionApi {

    /**
     * Shared message for the create, receipt and read failures raised when no network client has
     * been set.
     */
    private static final String MISSING_INSTANCE_ERROR_MSG = "network request instance null; did you set the environment before?";
    /**
     * Header name carrying the session token; it is added only after PaymentSession.isValid
     * accepts the purchase's session.
     */
    private static final String TOKEN_STR = "Token";
    /**
     * Sent as the Api-Version header on every request through createDefaultHeaders.
     */
    private static final String API_VERSION = "6.0.0";
    /**
     * Used when the config gives no positive timeout.
     */
    private static final int DEFAULT_TIMEOUT_IN_MS = 60_000;
    private final LocalLogger log = new LocalLogger("PaymentSessionApi");
    private PaymentNetworkClient paymentNetworkClient;
    /**
     * Put into each SessionCreationRequest; it is empty until setDebugMessage is called and then
     * kept for all later sessions.
     */
    private String debugMessage = "";
    /**
     * Failure listener used by the four-argument createSession; it stays null until
     * setDefaultSessionCreatedFailureListener is called.
     */
    private SessionCreatedFailureListener defaultSessionCreatedFailureListener;

    /**
     * Sets and overrides payment configuration for getting the corresponding environment.
     *
     * @param paymentConfig for getting the environment
     */
    public void setConfig(PaymentConfig paymentConfig) throws IllegalArgumentException {
        log.debug("SetEnvironment - setting payment environment to " + paymentConfig.getEnvironment());
        final String baseUrl;
        // Each call builds a new network client, replacing any earlier one, including one injected
        // through setCorporateSystemsNetworkRequest.
        switch (paymentConfig.getEnvironment()) {
            case STAGING -> baseUrl = "https://staging.billing-service.example";
            case PRODUCTION -> baseUrl = "https://www.billing-service.example";
            // Any environment other than staging or production throws here, before a client is
            // built, leaving the previous client, or none, in place.
            default -> throw new IllegalArgumentException(
                    "Unknown environment " + paymentConfig.getEnvironment());
        }
        paymentNetworkClient = new PaymentNetworkClient(baseUrl, getTimeout(paymentConfig));
    }

    /**
     * Sets and overrides the session debug message
     *
     * @param debugMessage for processing session parameters
     */
    public void setDebugMessage(String debugMessage) {
        this.debugMessage = debugMessage;
        log.debug("SetDebugMessage: " + debugMessage);
    }

    private int getTimeout(PaymentConfig paymentConfig) {
        // Zero or negative config timeouts fall back to the default, so 0 gives 60000 ms while
        // 5000 stays 5000 ms.
        return paymentConfig.getTimeoutInMs() > 0 ? paymentConfig.getTimeoutInMs() : DEFAULT_TIMEOUT_IN_MS;
    }

    /**
     * Sets corporate systems network instance for creating, updating, getting corporate systems
     * sessions
     *
     * @param paymentNetworkClient the network client to use
     */
    void setCorporateSystemsNetworkRequest(PaymentNetworkClient paymentNetworkClient) {
        // Package-private way to inject a client directly, bypassing setConfig; a later setConfig
        // call replaces it.
        this.paymentNetworkClient = paymentNetworkClient;
    }

    /**
     * Sets a default implementation for handling the result of session creation failure.
     *
     * If no {@see SessionCreatedFailureListener}  is supplied with {@see PaymentSessionApi#createSession}
     * call this default implementation is used.
     *
     * @param defaultSessionCreatedFailureListener callback containing the result of session
     *                                             creation.
     */
    public void setDefaultSessionCreatedFailureListener(
            SessionCreatedFailureListener defaultSessionCreatedFailureListener
    ) {
        this.defaultSessionCreatedFailureListener = defaultSessionCreatedFailureListener;
    }

    /**
     * Creates a session on the Corporate System. The session is stored on the session wrapper of the purchase.
     *
     * See {@see #createSession(PaymentConfig, PaymentPurchase, String, SessionCreatedListener, SessionCreatedFailureListener)}
     * for a detailed description.
     */
    public void createSession(PaymentConfig paymentConfig, PaymentPurchase paymentPurchase, String sessionName, SessionCreatedListener sessionCreatedListener) {
        // Passes the stored default failure listener, which is still null if no default was set.
        createSession(paymentConfig, paymentPurchase, sessionName, sessionCreatedListener, defaultSessionCreatedFailureListener);
    }

    /**
     * Creates a session on the Corporate System. The session is stored on the session wrapper of the purchase.
     * <p>
     * If the creation fails the sessionCreatedFailureListener is fired with an PaymentError and
     * the purchase.
     *
     * @param paymentConfig                        payment configuration containing credentials and settings
     * @param paymentPurchase                      the payment purchase for storing the session
     * @param sessionName                          the corporate systems router name for creating the session
     * @param sessionCreatedListener               callback for getting the session id and token
     * @param sessionCreatedFailureListener        callback for handling errors from the payment lib
     */
    public void createSession(@NonNull PaymentConfig paymentConfig, PaymentPurchase paymentPurchase,
                              @NonNull String sessionName, SessionCreatedListener sessionCreatedListener, SessionCreatedFailureListener sessionCreatedFailureListener) {
        // Without a client, the failure listener is called synchronously, before any request is
        // built.
        if (paymentNetworkClient == null) {
            sessionCreatedFailureListener.onSessionCreatedFailure(
                    new PaymentError(PaymentWalletCreateSessionError, MISSING_INSTANCE_ERROR_MSG),
                    paymentPurchase);
            return;
        }

        // No Token header here, since the session and its token only exist after this call
        // succeeds.
        final HashMap<String, String> defaultHeaders = createDefaultHeaders();

        // Built from the purchase, config, session name and the current debug message; the debug
        // log below prints its toString.
        final SessionCreationRequest sessionRequest = new SessionCreationRequest(paymentPurchase, paymentConfig, sessionName, debugMessage);
        log.debug("SetEnvironment - create session with payload: " + sessionRequest);
        final String jsonBody;
        try {
            // A serialization error goes to the failure listener with the exception message and
            // stops before any network call.
            jsonBody = new Gson().toJson(sessionRequest);
        } catch (final Exception e) {
            sessionCreatedFailureListener.onSessionCreatedFailure(
                    new PaymentError(PaymentWalletCreateSessionError, e.getMessage()),
                    paymentPurchase);
            return;
        }

        paymentNetworkClient.createSession(jsonBody, defaultHeaders, new PaymentNetworkClientCallbacks() {
            @Override
            public void execute(String response) {
                try {
                    // The parsed response replaces whatever session the purchase held. A parse
                    // error, or an exception thrown by the success listener itself, is caught and
                    // reported to the failure listener.
                    final SessionCreationResponse sessionCreationResponse = new Gson().fromJson(response, SessionCreationResponse.class);
                    paymentPurchase.session = new PaymentSession(
                            sessionCreationResponse.sessionId,
                            sessionCreationResponse.token,
                            sessionCreationResponse.status);
                    sessionCreatedListener.onSessionCreatedSuccess(paymentPurchase);
                } catch (final Exception e) {
                    sessionCreatedFailureListener.onSessionCreatedFailure(
                            new PaymentError(PaymentWalletCreateSessionError, e.toString()),
                            paymentPurchase);
                }
            }

            @Override
            public void onUnexpectedResponseCode(int responseCode, String responseMessage) {
                // Unexpected response codes and I/O failures both become a create-session error
                // carrying the code or the message.
                final String errorMessage = "session creation failed with http response code " + responseCode + " message: " + responseMessage;
                sessionCreatedFailureListener.onSessionCreatedFailure(
                        new PaymentError(PaymentWalletCreateSessionError, errorMessage),
                        paymentPurchase);
            }

            @Override
            public void onIoException(String message) {
                final String errorMessage = "session creation failed with io exception and message: " + message;
                sessionCreatedFailureListener.onSessionCreatedFailure(
                        new PaymentError(PaymentWalletCreateSessionError, errorMessage),
                        paymentPurchase);
            }
        });
    }

    /**
     * Updates are fire-and-forget: every failed precondition and every network outcome is only
     * logged, and nothing is reported back to the caller.
     */
    public void updateSession(PaymentPurchase purchase, final String statusName) {
        if (purchase == null) {
            log.warning("UpdateSession - FAILED - purchase cannot be found.");
            return;
        }
        if (paymentNetworkClient == null) {
            log.warning(
                    "UpdateSession - FAILED - network request instance null; did you set the environment before for purchase: " + purchase);
            return;
        }
        // A purchase whose session fails PaymentSession.isValid is not sent, since the update
        // needs that session's token and id.
        if (!PaymentSession.isValid(purchase.session)) {
            log.warning("UpdateSession - FAILED - invalid session for purchase: " + purchase);
            return;
        }
        final HashMap<String, String> headers = createDefaultHeaders();
        // The token goes in the headers, and the session id passed below selects which session the
        // client updates.
        headers.put(TOKEN_STR, purchase.session.token);
        final SessionUpdateRequest updateRequest = new SessionUpdateRequest(statusName);
        final String json;
        try {
            json = new Gson().toJson(updateRequest);
        } catch (final Exception e) {
            log.error("UpdateSession - FAILED - json exception " + e.getMessage() + " for purchase: " + purchase);
            return;
        }
        log.debug("UpdateSession - update session with payload: " + updateRequest);
        paymentNetworkClient.updateSession(json, headers, purchase.session.sessionId,
                                           new PaymentNetworkClientCallbacks() {
                                               @Override
                                               public void execute(String response) {
                                                   log.debug("UpdateSession - SUCCESS - on session updated for purchase: " + purchase);
                                               }

                                               @Override
                                               public void onUnexpectedResponseCode(int responseCode, String responseMessage) {
                                                   log.error("UpdateSession - FAILED - on session not updated with http response code " + responseCode + " message: " + responseMessage + " purchase: " + purchase);
                                               }

                                               @Override
                                               public void onIoException(String message) {
                                                   log.error("UpdateSession - FAILED - on session not updated with error " + message + " purchase: " + purchase);
                                               }
                                           });
    }

    /**
     * Sends the provider receipt payload of the purchase to the given router.
     */
    public void sendProviderReceipt(PaymentPurchase paymentPurchase, String routerName, String payload, final ProviderReceiptSentListener listener) {
        if (paymentNetworkClient == null) {
            listener.onProviderReceiptSentFailure(paymentPurchase, new PaymentError(PaymentWalletReceiptValidationError, MISSING_INSTANCE_ERROR_MSG));
            return;
        }

        final HashMap<String, String> defaultHeaders = createDefaultHeaders();
        // Unlike update and read, a receipt is sent even without a valid session; the Token header
        // is simply left out then.
        if (PaymentSession.isValid(paymentPurchase.session)) {
            defaultHeaders.put(TOKEN_STR, paymentPurchase.session.token);
        }

        log.debug("SendProviderReceipt - prepare sending of provider receipt for provider " + routerName + " and purchase " + paymentPurchase + " payload is " + payload);
        // The router name goes to the client alongside the payload, which is passed through as
        // given and not serialized here.
        paymentNetworkClient.sendProviderReceipt(payload, defaultHeaders, routerName, new PaymentNetworkClientCallbacks() {
            @Override
            public void execute(String response) {
                log.debug("SendProviderReceipt::execute - provider receipt send response: " + response);
                // Any response body counts as success; it is logged but not parsed.
                listener.onProviderReceiptSentSuccess(paymentPurchase);
            }

            @Override
            public void onUnexpectedResponseCode(int responseCode, String responseMessage) {
                log.debug("SendProviderReceipt::onUnexpectedResponseCode - unexpected response on sending provider receipt");
                final String errorMessage = "sending provider receipt failed with response code " + responseCode + " message: " + responseMessage;

                listener.onProviderReceiptSentFailure(paymentPurchase, new PaymentError(PaymentWalletReceiptValidationError, errorMessage));
            }

            @Override
            public void onIoException(String message) {
                log.debug("SendProviderReceipt::onIoException - exception: " + message);
                final String errorMessage = "sending provider receipt failed with io exception and message: " + message;
                listener.onProviderReceiptSentFailure(paymentPurchase, new PaymentError(PaymentWalletReceiptValidationError, errorMessage));
            }
        });
    }

    public void readSession(@NonNull final PendingPurchase purchase, @NonNull SessionReadListener listener) {
        if (paymentNetworkClient == null) {
            listener.onSessionReadFailure(purchase, new PaymentError(PaymentWalletGetSessionError, MISSING_INSTANCE_ERROR_MSG));
            return;
        }

        // An invalid session fails the read synchronously, before any request is made.
        if (!PaymentSession.isValid(purchase.session)) {
            listener.onSessionReadFailure(purchase, new PaymentError(PaymentWalletGetSessionError, "Session is null, cannot close it on corporate systems"));
            return;
        }

        final HashMap<String, String> defaultHeaders = createDefaultHeaders();
        defaultHeaders.put(TOKEN_STR, purchase.session.token);

        // Reads send only headers and the session id; no request body is built.
        paymentNetworkClient.getSession(defaultHeaders, purchase.session.sessionId,
                                        new PaymentNetworkClientCallbacks() {
                                            @Override
                                            public void execute(final String response) {
                                                log.debug("GetSession::execute - get session response " + response);
                                                try {
                                                    // Parse errors and exceptions thrown by the success
                                                    // listener both end up in the failure callback, as
                                                    // in createSession.
                                                    final SessionGetResponse sessionGetResponse = new Gson().fromJson(response, SessionGetResponse.class);
                                                    listener.onSessionReadSuccess(purchase, sessionGetResponse);

                                                } catch (final Exception e) {
                                                    listener.onSessionReadFailure(purchase, new PaymentError(PaymentWalletGetSessionError, e.toString()));
                                                }
                                            }

                                            @Override
                                            public void onUnexpectedResponseCode(int responseCode, String responseMessage) {
                                                final String errorMessage = "failed to get session with response code " + responseCode + " message: " + responseMessage;
                                                listener.onSessionReadFailure(purchase, new PaymentError(PaymentWalletGetSessionError, errorMessage));
                                            }

                                            @Override
                                            public void onIoException(String message) {
                                                final String errorMessage = "failed to get session with io exception and message: " + message;
                                                listener.onSessionReadFailure(purchase, new PaymentError(PaymentWalletGetSessionError, errorMessage));
                                            }
                                        });
    }

    private HashMap<String, String> createDefaultHeaders() {
        // A fresh map on each call, so callers can add the Token header without affecting other
        // requests.
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Api-Version", API_VERSION);
        return headers;
    }
}
