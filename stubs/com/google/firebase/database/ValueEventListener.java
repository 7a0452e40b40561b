package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database SDK's ValueEventListener (not served by any
 * reachable registry).
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
