package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.LocaKey;

import lombok.Data;

/**
 * A status the game shows to the player: a code, the key of its text and the text itself.
 */
@Data
public final class StatusMessage {
    /** The player of the current connection; set on connect. */
    public static String PlayerId;

    private final int code;
    private final LocaKey key;
    private final String message;
}
