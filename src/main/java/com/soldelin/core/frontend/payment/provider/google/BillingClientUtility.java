/*
 * Turns a Play Billing response code into a readable label for logs and error messages, keeping
 * the number next to the name.
 */
package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

public class BillingClientUtility {

    /**
     * Private so the class is used only through its static method.
     */
    private BillingClientUtility() {
        //not called
    }
    /**
     * Each of the eleven listed BillingResponseCode constants maps to its own name, and any other
     * value maps to UNKNOWN_CODE.
     */
    public static String getBillingResponseCodeName(int responseCode) {
        String responseCodeName;
        switch(responseCode) {
            case BillingResponseCode.OK:
                responseCodeName = "OK";
                break;
            case BillingResponseCode.USER_CANCELED:
                responseCodeName = "USER_CANCELED";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                responseCodeName = "SERVICE_UNAVAILABLE";
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                responseCodeName = "BILLING_UNAVAILABLE";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                responseCodeName = "ITEM_UNAVAILABLE";
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                responseCodeName = "DEVELOPER_ERROR";
                break;
            case BillingResponseCode.ERROR:
                responseCodeName = "ERROR";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                responseCodeName = "ITEM_ALREADY_OWNED";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                responseCodeName = "ITEM_NOT_OWNED";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                responseCodeName = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                responseCodeName = "SERVICE_DISCONNECTED";
                break;
            default:
                responseCodeName = "UNKNOWN_CODE";
        }
        // The number is kept after the name so unlisted codes can still be told apart; for
        // example, an unlisted 99 becomes "UNKNOWN_CODE (99)".
        return responseCodeName + " (" + responseCode + ")";
    }
}
