// Stand-in written for this project for the push messaging library's RemoteMessage; holds only what the app calls.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A received push message: its data map and its notification title and body.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data;
        // Never null here, unlike the library, which gives null for a data-only message.
        this.notification = new Notification(title, body);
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
