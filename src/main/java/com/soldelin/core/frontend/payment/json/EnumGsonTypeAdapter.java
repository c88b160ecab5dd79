package com.soldelin.core.frontend.payment.json;

/**
 * An enum that {@link GsonEnumToIntTypeAdapter} writes and reads as its int value.
 */
public interface EnumGsonTypeAdapter {
    int getValue();

    void setValue(int value);
}
