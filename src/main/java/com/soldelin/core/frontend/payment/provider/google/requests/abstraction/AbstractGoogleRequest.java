/*
 * Base of the billing requests. Subclasses supply execute(), getName() and raiseFailed(). The base
 * holds the wrapper and an executed flag that only subclasses can set, and it turns every abort
 * into a logged warning followed by raiseFailed.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction;

import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;

/**
 * Holds the billing client the request runs on and whether it was executed; an abort reports the
 * error as the request's failure.
 */
public abstract class AbstractGoogleRequest implements GoogleRequest {
    /**
     * getClass() gives the concrete subclass, so each request logs under its own simple name.
     */
    protected final LocalLogger logger = new LocalLogger(this.getClass().getSimpleName());
    /**
     * Not final, because setBillingClientWrapper can replace it after construction.
     */
    protected BillingClientWrapper billingClientWrapper;
    /**
     * Starts false and can only turn true; nothing here resets it.
     */
    private boolean executed;

    protected AbstractGoogleRequest(final BillingClientWrapper billingClientWrapper) {
        this.billingClientWrapper = billingClientWrapper;
    }

    @Override
    public void setBillingClientWrapper(final BillingClientWrapper billingClientWrapper) {
        this.billingClientWrapper = billingClientWrapper;
    }

    @Override
    public boolean isExecuted() {
        return executed;
    }

    protected void setExecuted() {
        executed = true;
    }

    @Override
    public void abort(final PaymentError paymentError) {
        logger.warning("abort - " + getName() + ": " + paymentError);
        raiseFailed(paymentError);
    }

    /**
     * Wraps the code and message in a PaymentError, so it takes the same log-then-raiseFailed
     * path.
     */
    protected void abort(final ErrorCodes errorCode, final String message) {
        abort(new PaymentError(errorCode, message));
    }

    protected abstract void raiseFailed(PaymentError paymentError);
}
