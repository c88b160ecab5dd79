/*
 * Pairs an error code with a message text; the second constructor takes that text from a status
 * message, and Lombok generates the accessors, equality checks and the all-field constructor.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.ErrorCodes;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public final class PaymentError {
    private final ErrorCodes errorCode;
    private final String message;

    /**
     * The error's message is the status message's text.
     */
    public PaymentError(ErrorCodes errorCode, StatusMessage statusMessage) {
        this(errorCode, statusMessage.getMessage());
    }
}
