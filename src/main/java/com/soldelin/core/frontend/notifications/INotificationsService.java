/*
 * What the game calls on the notifications service: init with its callbacks, the messaging handler
 * and build info, then read or set the device token.
 */
package com.soldelin.core.frontend.notifications;

import com.soldelin.core.frontend.notifications.wrapper.BuildInfo;
import com.soldelin.core.frontend.notifications.wrapper.FirebaseMessagingHandler;

/**
 * What the game calls on the notifications service.
 */
public interface INotificationsService {
    void init(INotificationsGameCallbacks gameCallbacks, FirebaseMessagingHandler firebaseMessagingHandler, BuildInfo buildInfo);

    String getDeviceToken();

    void setDeviceToken(String deviceToken);
}
