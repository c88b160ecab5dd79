package com.soldelin.core.frontend.payment.provider.google;

/**
 * Turns billing response codes into readable names for log and error text.
 */
public class BillingClientUtility {

    private BillingClientUtility() {
        //not called
    }
    public static String getBillingResponseCodeName(int responseCode) {
        String responseCodeName;
        //CS:OFF MagicNumberCheck FOR 24 LINES
        switch(responseCode) {
            case 0:
                responseCodeName = "OK";
                break;
            case 1:
                responseCodeName = "USER_CANCELED";
                break;
            case 2:
                responseCodeName = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                responseCodeName = "BILLING_UNAVAILABLE";
                break;
            case 4:
                responseCodeName = "ITEM_UNAVAILABLE";
                break;
            case 5:
                responseCodeName = "DEVELOPER_ERROR";
                break;
            case 6:
                responseCodeName = "ERROR";
                break;
            case 7:
                responseCodeName = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                responseCodeName = "ITEM_NOT_OWNED";
                break;
            case -2:
                responseCodeName = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                responseCodeName = "SERVICE_DISCONNECTED";
                break;
            default:
                responseCodeName = "UNKNOWN_CODE";
        }
        // Adds the raw code so that unmapped values stay visible, for example "UNKNOWN_CODE (12)".
        return responseCodeName + " (" + responseCode + ")";
    }
}
