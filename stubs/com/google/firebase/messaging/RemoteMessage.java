// Stand-in for Firebase Cloud Messaging's RemoteMessage (its server can't be had): a message as
// the stand-in's intents carry it in their extras: the id under "google.message_id", the
// notification under "gcm.notification.title" / ".body", the data pairs in the bundle "gcm.data".
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        Bundle pairs = bundle.getBundle("gcm.data");
        if (pairs != null) {
            for (String key : pairs.keySet()) {
                data.put(key, pairs.getString(key));
            }
        }
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
