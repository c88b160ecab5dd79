package com.soldelin.core.frontend.notifications.wrapper;

import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.soldelin.core.frontend.notifications.logger.Logger;
import com.soldelin.core.frontend.notifications.vos.ReceivedNotification;
import com.unity3d.player.UnityPlayer;

/**
 * Wraps Firebase messaging: starts Firebase for the app, asks for the device token, and hands
 * incoming and tapped messages on as ReceivedNotification.
 */
public class FirebaseMessagingHandler {
    /**
     * Static, since the messaging service and the fragment that Android creates reach it without
     * an instance.
     */
    private static IFirebaseMessagingListener listener;

    public void setListener(IFirebaseMessagingListener listener) {
        FirebaseMessagingHandler.listener = listener;
    }

    public void initializeApp() {
        FirebaseApp.initializeApp(UnityPlayer.currentActivity);
    }

    /**
     * Answers later, on the main thread, through the listener's token callbacks.
     */
    public void getToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onTokenReceivedSuccessful(task.getResult());
            } else {
                Logger.debug("FirebaseMessagingHandler::getToken failed: " + task.getException());
                listener.onTokenReceivedFailure();
            }
        });
    }

    /**
     * Called by the messaging service for each incoming message.
     */
    public static void onMessageReceived(RemoteMessage message) {
        if (listener != null) {
            listener.onNotificationReceived(toReceivedNotification(message));
        }
    }

    /**
     * Called with the extras of the intent that started the activity; only a message's extras
     * (they hold its id) count as opened from a notification.
     */
    public static void onActivityStarted(Bundle extras) {
        RemoteMessage message = new RemoteMessage(extras);
        if (listener != null && message.getMessageId() != null) {
            listener.onOpenedFromNotification(toReceivedNotification(message));
        }
    }

    private static ReceivedNotification toReceivedNotification(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        return new ReceivedNotification(notification != null ? notification.getTitle() : null,
                notification != null ? notification.getBody() : null, message.getData());
    }
}
