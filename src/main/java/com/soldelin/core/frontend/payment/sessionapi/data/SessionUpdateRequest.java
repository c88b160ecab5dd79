package com.soldelin.core.frontend.payment.sessionapi.data;

/**
 * Data class representing a http request for setting the status of a payment session
 */
public class SessionUpdateRequest {
    public final String status;

    public SessionUpdateRequest(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SessionUpdateRequest(status=" + status + ")";
    }
}
