package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Firebase Realtime Database SDK's DatabaseReference (not served by any
 * reachable registry). A reference is a path; each single-value read parses the JSON file named
 * by the system property "firebase.database" afresh and delivers the snapshot at the path on the
 * main thread. With the property unset the database is empty.
 */
public class DatabaseReference {
    private final String[] path;

    DatabaseReference(String[] path) {
        this.path = path;
    }

    /** Slash-separated path relative to this reference; a leading slash is allowed. */
    public DatabaseReference child(String pathString) {
        List<String> segments = new ArrayList<>(Arrays.asList(path));
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new DatabaseReference(segments.toArray(new String[0]));
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final JsonElement root;
        try {
            // The file is read on the calling thread; only the callbacks are posted.
            root = readDatabase();
        } catch (Exception e) {
            final DatabaseError error = new DatabaseError("Cannot read database file: " + e);
            mainHandler.post(() -> listener.onCancelled(error));
            return;
        }
        JsonElement node = root;
        for (String segment : path) {
            node = DataSnapshot.childElement(node, segment);
        }
        final DataSnapshot snapshot =
                new DataSnapshot(path.length == 0 ? null : path[path.length - 1], node);
        mainHandler.post(() -> listener.onDataChange(snapshot));
    }

    private static JsonElement readDatabase() throws Exception {
        String file = System.getProperty("firebase.database");
        if (file == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(
                new FileInputStream(new File(file)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }
}
