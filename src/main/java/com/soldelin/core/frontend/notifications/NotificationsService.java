/*
 * A lazily created singleton that connects the Unity game to Firebase messaging for push
 * notifications. init stores the callbacks and the handler and registers this object as the
 * handler's listener. It then either reports failure through onInitFailed (no current activity, or
 * an Amazon device) or asks the handler for a token. Token results arrive through
 * onTokenReceivedSuccessful or onTokenReceivedFailure, which finish init by calling
 * onInitSuccessful or onInitFailed. Received and tapped notifications reach the game callbacks
 * only when both the notification and the callbacks are non-null.
 */
package com.soldelin.core.frontend.notifications;

import com.soldelin.core.frontend.notifications.logger.Logger;
import com.soldelin.core.frontend.notifications.vos.NotificationError;
import com.soldelin.core.frontend.notifications.vos.ReceivedNotification;
import com.soldelin.core.frontend.notifications.wrapper.BuildInfo;
import com.soldelin.core.frontend.notifications.wrapper.FirebaseMessagingHandler;
import com.soldelin.core.frontend.notifications.wrapper.IFirebaseMessagingListener;
import com.unity3d.player.UnityPlayer;

/**
 * Class which implements local logic to provide full usage cycle of push notifications.
 */

public class NotificationsService implements INotificationsService, IFirebaseMessagingListener {
    private static final String FRAGMENT_TAG = "SoldeLin_NotificationsFragment";
    private static final String MANUFACTURER_AMAZON = "Amazon";

    /**
     * getInstance creates this on first use, and setInstance can replace it. After it is set to
     * null, the next getInstance builds a fresh object.
     */
    private static NotificationsService instance = null;

    /**
     * Starts empty, so getDeviceToken returns an empty string until a token is received or set.
     */
    private String deviceToken = "";
    private INotificationsGameCallbacks gameCallbacks;
    private FirebaseMessagingHandler firebaseMessagingHandler;

    private NotificationsService() {}

    /**
     * synchronized makes concurrent first calls create only one instance.
     */
    public static synchronized NotificationsService getInstance() {
        if (instance == null) {
            instance = new NotificationsService();
        }

        return instance;
    }

    /**
     * Provides a possibility to set an instance of NotificationsService.
     */
    public static void setInstance(NotificationsService instance) {
        NotificationsService.instance = instance;
    }

    /**
     * Provides a possibly for init internal stuffs after target game is initialized.
     */
    @Override
    public void init(INotificationsGameCallbacks gameCallbacks, FirebaseMessagingHandler firebaseMessagingHandler, BuildInfo buildInfo) {
        Logger.debug("NotificationsService::init");

        this.firebaseMessagingHandler = firebaseMessagingHandler;
        this.gameCallbacks = gameCallbacks;
        // The listener is registered before getToken runs, so token results come back to this
        // object.
        this.firebaseMessagingHandler.setListener(this);

        // Without a current Unity activity neither Firebase initialization nor the fragment can be
        // set up, so init fails with code 5 and does not request a token.
        if (UnityPlayer.currentActivity != null) {
            this.firebaseMessagingHandler.initializeApp();
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state, where commit would throw.
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(new NotificationsFragment(), FRAGMENT_TAG).commitAllowingStateLoss();

            // The comparison is exact and case-sensitive, and getManufacturer must be non-null.
            // Firebase is already initialized and the fragment added before this check, so Amazon
            // devices still get both.
            if (buildInfo.getManufacturer().equals(MANUFACTURER_AMAZON)) {
                NotificationError notificationError = new NotificationError(10, "Push notifications are not supported on Amazon devices.");

                if (gameCallbacks != null) {
                    this.gameCallbacks.onInitFailed(notificationError);
                }
            } else {
                // Init ends in success only when onTokenReceivedSuccessful later stores a token
                // and calls onInitSuccessful.
                this.firebaseMessagingHandler.getToken();
            }
        } else {
            NotificationError notificationError = new NotificationError(5, "UnityPlayer.currentActivity is null");

            if (gameCallbacks != null) {
                this.gameCallbacks.onInitFailed(notificationError);
            }
        }
    }

    /**
     * Returns the current device token.
     */
    @Override
    public String getDeviceToken() {
        Logger.debug("NotificationsService::getDeviceToken deviceToken: " + deviceToken);
        return deviceToken;
    }

    /**
     * Sets a new device token by pushing it from some source or a manual call.
     */
    @Override
    public void setDeviceToken(String deviceToken) {
        // The value is not checked, and a later onTokenReceivedSuccessful overwrites it.
        this.deviceToken = deviceToken;
    }

    /**
     * Is an entry point for further logic processing regarding a received notification.
     */
    @Override
    public void onNotificationReceived(ReceivedNotification receivedNotification) {
        Logger.debug("NotificationsService::onNotificationReceived receivedNotification: " + (receivedNotification != null ? receivedNotification.toString() : "null"));
        if (receivedNotification != null && gameCallbacks != null) {
            gameCallbacks.onNotificationReceived(receivedNotification);
        }
    }

    /**
     * Is an entry point for further logic processing when push notification is tapped.
     */
    @Override
    public void onOpenedFromNotification(ReceivedNotification receivedNotification) {
        Logger.debug("NotificationsService::onOpenedFromNotification receivedNotification: " + (receivedNotification != null ? receivedNotification.toString() : "null"));
        if (receivedNotification != null && gameCallbacks != null) {
            gameCallbacks.onOpenedFromNotification(receivedNotification);
        }
    }

    /**
     * Entry point for succesful token retrieve
     * @param token device token
     */
    @Override
    public void onTokenReceivedSuccessful(String token) {
        Logger.debug("NotificationsService::onTokenReceivedSuccessful token: " + token);
        // The token is stored before success is signalled, so getDeviceToken called from
        // onInitSuccessful already returns it.
        this.deviceToken = token;
        if (gameCallbacks != null) {
            gameCallbacks.onInitSuccessful();
        }
    }

    /**
     * Entry point for unsuccesful token retrieve
     */
    @Override
    public void onTokenReceivedFailure() {
        Logger.debug("NotificationsService::onTokenReceivedFailure");

        // Code 102 marks a token failure, as distinct from 5 (no activity) and 10 (Amazon) in
        // init.
        NotificationError notificationError = new NotificationError(102, "Could not retrieve device token.");
        if (gameCallbacks != null) {
            gameCallbacks.onInitFailed(notificationError);
        }
    }
}
