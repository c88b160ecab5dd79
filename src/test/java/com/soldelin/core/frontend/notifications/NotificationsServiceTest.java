/*
 * Drives NotificationsService through its game callbacks, recording each callback as a string in
 * call order so that one assertion checks both which callbacks fired and their sequence. Each test
 * starts from a reset: Firebase's default app and the service singleton are cleared, and a new
 * activity becomes Unity's current one. A message reaches the game either through the messaging
 * service the manifest registers or as extras on the activity's launch intent. The main looper is
 * idled before asserting, so that work init posted there has run.
 */
package com.soldelin.core.frontend.notifications;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.soldelin.core.frontend.notifications.vos.NotificationError;
import com.soldelin.core.frontend.notifications.vos.ReceivedNotification;
import com.soldelin.core.frontend.notifications.wrapper.BuildInfo;
import com.soldelin.core.frontend.notifications.wrapper.FirebaseMessagingHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsServiceTest {
    /**
     * The expected toString of the notification built from raid's extras: the title and body come
     * from the gcm.notification keys, and the data comes from the gcm.data bundle.
     */
    private static final String RAID = "ReceivedNotification(title=Raid, body=Your castle is under attack, data={castle=3})";
    private final List<String> calls = new ArrayList<>();
    private final INotificationsGameCallbacks callbacks = new INotificationsGameCallbacks() {
        public void onInitSuccessful() { calls.add("onInitSuccessful"); }
        public void onInitFailed(NotificationError error) { calls.add("onInitFailed " + error.getCode()); }
        public void onNotificationReceived(ReceivedNotification notification) { calls.add("onNotificationReceived " + notification); }
        public void onOpenedFromNotification(ReceivedNotification notification) { calls.add("onOpenedFromNotification " + notification); }
    };
    private NotificationsService service;

    @Before
    public void newProcess() {
        // Clearing FirebaseApp's static instance makes each test initialise Firebase from scratch.
        ReflectionHelpers.setStaticField(FirebaseApp.class, "instance", null);
        // With the instance set to null, the getInstance call below yields a new service, so
        // callbacks and tokens from earlier tests do not carry over.
        NotificationsService.setInstance(null);
        service = NotificationsService.getInstance();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The extras of a message as the messaging server sends it. */
    private static Intent raid(Intent intent) {
        Bundle data = new Bundle();
        data.putString("castle", "3");
        return intent.putExtra("google.message_id", "m1").putExtra("gcm.notification.title", "Raid")
                .putExtra("gcm.notification.body", "Your castle is under attack").putExtra("gcm.data", data);
    }

    private void init() {
        service.init(callbacks, new FirebaseMessagingHandler(), new BuildInfo());
        // Assertions run only after this idle, which runs whatever init posted to the main looper,
        // including the token result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initGivesTheInstallsToken() {
        init();
        assertEquals(List.of("onInitSuccessful"), calls);
        // The service's token must be the same one FirebaseMessaging itself hands out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), service.getDeviceToken());
    }

    @Test
    public void receivedMessageReachesTheGame() {
        init();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Confirms that the manifest routes the MESSAGING_EVENT action to
        // NotificationsMessagingService. Without this check, starting the service directly below
        // could pass even if real messages never reached it.
        assertEquals(NotificationsMessagingService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // No idle follows before the assertion, so delivering the intent must reach
        // onNotificationReceived within this call.
        Robolectric.buildService(NotificationsMessagingService.class, raid(intent)).create().startCommand(0, 1);
        assertEquals(List.of("onInitSuccessful", "onNotificationReceived " + RAID), calls);
    }

    @Test
    public void openedFromNotificationReachesTheGame() {
        // A launch intent carrying message extras counts as opening the app from a notification.
        // It has to be in place before init, which reports it ahead of onInitSuccessful.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, raid(new Intent())).setup().get();
        init();
        assertEquals(List.of("onOpenedFromNotification " + RAID, "onInitSuccessful"), calls);
    }

    @Test
    public void noActivityFailsWith5AndALaterTokenRequestWith102() {
        // With no current activity, init fails at once with code 5. A later getToken on the same
        // handler then fails with 102 and leaves the token that was set by hand untouched.
        UnityPlayer.currentActivity = null;
        FirebaseMessagingHandler handler = new FirebaseMessagingHandler();
        service.init(callbacks, handler, new BuildInfo());
        service.setDeviceToken("old");
        handler.getToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onInitFailed 5", "onInitFailed 102"), calls);
        assertEquals("old", service.getDeviceToken());
    }

    @Test
    public void amazonDeviceFailsWith10WithoutAToken() {
        // With this manufacturer, init reports code 10 and no token is stored, so the device token
        // stays an empty string.
        ShadowBuild.setManufacturer("Amazon");
        init();
        assertEquals(List.of("onInitFailed 10"), calls);
        assertEquals("", service.getDeviceToken());
    }
}
