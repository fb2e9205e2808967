package com.minerex.uaedubaivpn.retrofit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * "profile" and "myip" resolve against the base URL, which Retrofit requires to end in "/".
 */
public interface APIService {

    /** The Git-hosted file that holds the second base URL as {"code": ...}. */
    @GET
    Call<ResponseBody> getMainBase(@Url String url);

    /** type is "def" or "fast"; country is the server's country code. */
    @GET("profile")
    Call<VPNProfileModel> getProfile(@Query("type") String type, @Query("country") String country);

    @GET("myip")
    Call<MyIpDetails> getMyIP();
}
