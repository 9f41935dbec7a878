/*
 * Endpoints with fixed paths, resolved against the server address: session event logging, token
 * refresh, and log upload.
 */
package com.belravan.samvardhan.interfaces;

import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Server endpoints outside the feed, relative to the server address.
 */
public interface ServerApi {

    /**
     * Retrofit leaves out any field passed as null.
     */
    @FormUrlEncoded
    @POST("session/event")
    Call<ResponseBody> logSessionEvent(@Field("session_id") String sessionId,
                                       @Field("event_name") String eventName,
                                       @Field("device_id") String deviceId,
                                       @Field("referral") String referral,
                                       @Field("page_url") String pageUrl);

    /**
     * Answers {"access_token": "..."}.
     */
    @FormUrlEncoded
    @POST("auth/refresh")
    Call<JsonObject> refreshAccessToken(@Field("refresh_token") String refreshToken);

    /**
     * A List field is sent as one repeated "line" pair per element, in list order.
     */
    @FormUrlEncoded
    @POST("logs")
    Call<ResponseBody> pushLogs(@Field("account_id") String accountId, @Field("line") List<String> lines);
}
