// Stand-in for the Android Firebase SDK (not served by the reachable registries): the Realtime
// Database is read over HTTP as <database url>/<path>.json, and the values are handed to the
// listeners on the main thread.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final String databaseUrl;

    private FirebaseApp(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    /** Reads the app's settings: the database URL is the string resource firebase_database_url. */
    public static FirebaseApp initializeApp(Context context) {
        int id = context.getResources().getIdentifier("firebase_database_url", "string", context.getPackageName());
        instance = new FirebaseApp(context.getString(id));
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return instance;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }
}
