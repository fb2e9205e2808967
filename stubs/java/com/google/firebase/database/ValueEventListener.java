// Stand-in for the Android Firebase SDK (not served by the reachable registries): the Realtime
// Database is read over HTTP as <database url>/<path>.json, and the values are handed to the
// listeners on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
