package com.soldelin.core.frontend.notifications.vos;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Why init failed: 5 no activity, 10 unsupported device, 102 no device token.
 */
@AllArgsConstructor
@Data
public final class NotificationError {
    private final int code;
    private final String message;
}
