package com.soldelin.core.frontend.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soldelin.core.frontend.notifications.wrapper.FirebaseMessagingHandler;

/**
 * The messaging service that the manifest declares: hands each incoming message to the handler.
 */
public class NotificationsMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        FirebaseMessagingHandler.onMessageReceived(message);
    }
}
