/*
 * Sends Retrofit calls asynchronously and turns each outcome into one ServerCallListener callback.
 * The network is checked before enqueueing; a 401 triggers a second call to auth/refresh whose own
 * outcome picks the callback, and the new token is stored before onTokenRefreshed. The first
 * request is not sent again here. Error text comes from the error body when it can be read.
 */
package com.belravan.samvardhan.controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.exception.GeneralException;
import com.belravan.samvardhan.exception.GenericException;
import com.belravan.samvardhan.interfaces.ServerCallListener;
import com.belravan.samvardhan.tokenSecurity.TokenSecurityUtility;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs a server call and reports its outcome to a ServerCallListener.
 */
public class ServerInterface {

    /**
     * No active network: onNoNetworkFound, and the call is not made. 2xx: onSuccess. 401: the
     * access token is refreshed with the stored refresh token, then onTokenRefreshed. Any other
     * status: onFailedCustom with the server's message. Transport failure: onGenericFailure.
     */
    public static <T> void doServerCall(final Context context, Call<T> call, final ServerCallListener listener) {
        // Without a connected active network the call object is left unexecuted.
        if (!isNetworkAvailable(context)) {
            listener.onNoNetworkFound();
            return;
        }
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    listener.onSuccess(response);
                } else if (response.code() == 401) {
                    // The 401 response is dropped; only the refresh call's outcome reaches the
                    // listener.
                    refreshAccessToken(context, listener);
                } else {
                    listener.onFailedCustom(new GeneralException(errorMessage(response)));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                listener.onGenericFailure(new GenericException(t));
            }
        });
    }

    /**
     * The refresh call itself never refreshes: a refused refresh ends in onFailedCustom.
     */
    private static void refreshAccessToken(final Context context, final ServerCallListener listener) {
        Belravan.getServer().refreshAccessToken(TokenSecurityUtility.getRefreshToken(context)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // All three must hold: a 2xx status, a parsed body, and an access_token member; a
                // 200 with {} goes to onFailedCustom carrying response.message(), because
                // errorBody is null on success.
                if (response.isSuccessful() && response.body() != null && response.body().has("access_token")) {
                    TokenSecurityUtility.setAccessToken(context, response.body().get("access_token").getAsString());
                    listener.onTokenRefreshed();
                } else {
                    listener.onFailedCustom(new GeneralException(errorMessage(response)));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                listener.onGenericFailure(new GenericException(t));
            }
        });
    }

    /**
     * errorBody().string() reads the error body; if that read fails, the HTTP reason phrase is
     * used instead, and it can be empty.
     */
    private static String errorMessage(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                return response.errorBody().string();
            }
        } catch (IOException ignored) {
        }
        return response.message();
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null without a default network, and isConnected is false while a
        // connection is still being made.
        return networkInfo != null && networkInfo.isConnected();
    }
}
