// Stand-in for the Firebase Realtime Database API (ValueEventListener), in-memory, for this project.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
