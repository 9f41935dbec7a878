package com.belravan.samvardhan.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belravan.samvardhan.R;

import java.util.UUID;

/**
 * The app's settings, in the default shared preferences. The account id is stored there when the
 * user signs in.
 */
public class SharedPref {

    public static final String ACCOUNT_ID = "account_id";
    public static final String DEVICE_ID = "device_id";
    public static final String SERVER_ADDRESS = "server_address";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getAccountId(Context context) {
        return getPreferences(context).getString(ACCOUNT_ID, null);
    }

    /**
     * Made on the first call and kept.
     */
    public static String getDeviceId(Context context) {
        String deviceId = getPreferences(context).getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            getPreferences(context).edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Ends with "/"; R.string.server_address unless the setting is given.
     */
    public static String getServerAddress(Context context) {
        return getPreferences(context).getString(SERVER_ADDRESS, context.getString(R.string.server_address));
    }
}
