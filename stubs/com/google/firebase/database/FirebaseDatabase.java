package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database, not
 * served by any reachable registry). The whole database is the JSON file named by the system
 * property "firebase.database"; see DatabaseReference.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /**
     * Needs no FirebaseApp, unlike the SDK.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The reference to the root of the database. */
    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }
}
