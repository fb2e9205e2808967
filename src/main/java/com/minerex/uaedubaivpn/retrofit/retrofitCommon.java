package com.minerex.uaedubaivpn.retrofit;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class retrofitCommon {

    /** Answers come back on the main thread, as Retrofit does on a device. */
    public static APIService getAPIService(String baseUrl) {
        // A new Retrofit is built on every call. A base URL without a trailing "/" makes build
        // throw.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(APIService.class);
    }
}
