package com.soldelin.core.frontend.payment.network;

/**
 * The outcome of one request of the {@link PaymentNetworkClient}, called on the thread that ran it.
 */
public interface PaymentNetworkClientCallbacks {
    /** An answer with a status from 200 to 399, with its body. */
    void execute(String response);

    /** An answer with any other status, with the error body. */
    void onUnexpectedResponseCode(int responseCode, String responseMessage);

    /** No answer: the request failed with this message. */
    void onIoException(String message);
}
