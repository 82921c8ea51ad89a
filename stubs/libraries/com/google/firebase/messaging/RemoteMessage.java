/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which the registry does not serve: a push
 * message read from a Bundle. The extras "notification.title" and "notification.body" make its
 * notification part; every other string extra is a data field.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("notification.")) {
                data.put(key, (String) value);
            }
        }
        if (extras.containsKey("notification.title") || extras.containsKey("notification.body")) {
            notification = new Notification(extras.getString("notification.title"), extras.getString("notification.body"));
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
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
