package com.google.firebase.messaging;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Firebase Cloud Messaging SDK's FirebaseMessaging (not served by any reachable
 * registry). No server is reached: subscribing records the topic, and getSubscribedTopics() shows
 * the record (a stand-in member, not in the real API). There is one instance per application
 * (found through ActivityThread.currentApplication()), so each Robolectric test starts with none.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static Application instanceApplication;

    private final List<String> topics = new ArrayList<>();

    public static synchronized FirebaseMessaging getInstance() {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (instance == null || application != instanceApplication) {
            instance = new FirebaseMessaging();
            instanceApplication = application;
        }
        return instance;
    }

    /**
     * Returns nothing here; the SDK returns a Task.
     */
    public synchronized void subscribeToTopic(String topic) {
        if (!topics.contains(topic)) {
            topics.add(topic);
        }
    }

    public synchronized List<String> getSubscribedTopics() {
        return Collections.unmodifiableList(new ArrayList<>(topics));
    }
}
