package com.soldelin.core.frontend.notifications.vos;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a push message carries: the notification's title and body (null when it has none) and its
 * data pairs.
 */
@AllArgsConstructor
@Data
public final class ReceivedNotification {
    private final String title;
    private final String body;
    private final Map<String, String> data;
}
