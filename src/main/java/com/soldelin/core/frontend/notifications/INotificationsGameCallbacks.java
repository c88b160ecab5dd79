package com.soldelin.core.frontend.notifications;

import com.soldelin.core.frontend.notifications.vos.NotificationError;
import com.soldelin.core.frontend.notifications.vos.ReceivedNotification;

/**
 * Handed in by the game (a Unity AndroidJavaProxy); the service reports to it.
 */
public interface INotificationsGameCallbacks {
    void onInitSuccessful();

    void onInitFailed(NotificationError notificationError);

    void onNotificationReceived(ReceivedNotification receivedNotification);

    void onOpenedFromNotification(ReceivedNotification receivedNotification);
}
