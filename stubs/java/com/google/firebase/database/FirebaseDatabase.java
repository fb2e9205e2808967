// Stand-in for the Android Firebase SDK (not served by the reachable registries): the Realtime
// Database is read over HTTP as <database url>/<path>.json, and the values are handed to the
// listeners on the main thread.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    /**
     * New each call; the SDK returns one shared instance.
     */
    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase(FirebaseApp.getInstance().getDatabaseUrl());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(url, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
