/*
 * Reads and writes the account's tokens as plain strings in the same default preferences
 * SharedPref uses. The refresh token can only be read here.
 */
package com.belravan.samvardhan.tokenSecurity;

import android.content.Context;

import com.belravan.samvardhan.model.SharedPref;

/**
 * The access and refresh tokens of the signed-in account, in the app's settings.
 */
public class TokenSecurityUtility {

    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";

    public static String getAccessToken(Context context) {
        return SharedPref.getPreferences(context).getString(ACCESS_TOKEN, null);
    }

    public static void setAccessToken(Context context, String accessToken) {
        // apply updates the in-memory value at once and writes to disk later, so an immediate
        // getAccessToken already sees the new token.
        SharedPref.getPreferences(context).edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public static String getRefreshToken(Context context) {
        return SharedPref.getPreferences(context).getString(REFRESH_TOKEN, null);
    }
}
