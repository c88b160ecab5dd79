package com.soldelin.core.frontend.notifications.wrapper;

import com.soldelin.core.frontend.notifications.vos.ReceivedNotification;

/**
 * Told by FirebaseMessagingHandler of the token and of incoming or tapped notifications.
 */
public interface IFirebaseMessagingListener {
    void onTokenReceivedSuccessful(String token);

    void onTokenReceivedFailure();

    void onNotificationReceived(ReceivedNotification receivedNotification);

    void onOpenedFromNotification(ReceivedNotification receivedNotification);
}
