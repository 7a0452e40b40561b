package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for the Firebase Cloud Messaging SDK's RemoteMessage (not served by any reachable
 * registry): made from the message Bundle, as FCM delivers it. The notification part is read from
 * the "gcm.notification.*" keys (or the short "gcm.n.*" form); a message without them has none.
 */
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    /**
     * Title only; the SDK's Notification also has body and icon.
     */
    public static class Notification {
        private final String title;

        Notification(Bundle bundle) {
            String value = bundle.getString("gcm.notification.title");
            title = value != null ? value : bundle.getString("gcm.n.title");
        }

        public String getTitle() {
            return title;
        }
    }
}
