// Stand-in for the Android Firebase SDK (not served by the reachable registries): the Realtime
// Database is read over HTTP as <database url>/<path>.json, and the values are handed to the
// listeners on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DatabaseReference {

    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final String path;

    DatabaseReference(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(url, path.isEmpty() ? child : path + "/" + child);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        read(listener);
    }

    /** Hands on the current value; later changes are not pushed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        read(listener);
        return listener;
    }

    /** Later changes are not pushed, so there is nothing to stop. */
    public void removeEventListener(ValueEventListener listener) {
    }

    private void read(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url + "/" + path + ".json").build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        throw new IOException("HTTP " + answer.code());
                    }
                    Object value = toValue(new JSONTokener(answer.body().string()).nextValue());
                    main.post(() -> listener.onDataChange(new DataSnapshot(value)));
                } catch (IOException | JSONException e) {
                    onFailure(call, new IOException(e));
                }
            }

            // Every network or HTTP failure ends in onCancelled here. The SDK instead keeps
            // waiting for the connection and cancels only on refusals such as a permission denial.
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onCancelled(new DatabaseError(e.getMessage())));
            }
        });
    }

    /** JSON as the SDK gives it: maps, lists, strings, booleans, longs and doubles. */
    private static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        if (json instanceof Integer) {
            return ((Integer) json).longValue();
        }
        return json == JSONObject.NULL ? null : json;
    }
}
