/*
 * Holds at most one messaging WebSocket for the stored account, in a singleton that setUp creates.
 * The URL is the server address plus a "messaging" segment and an account_id query. Close and
 * failure callbacks clear the field only when it still holds that same socket, so a late callback
 * from a replaced socket leaves the new one in place. Every method that touches mSocket locks the
 * instance.
 */
package com.belravan.samvardhan.helper;

import android.content.Context;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.model.SharedPref;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The messaging socket of the signed-in account: one WebSocket to the server's messaging
 * endpoint.
 */
public class SocketHelper {

    /**
     * Null until setUp runs, so getInstance can return null.
     */
    private static SocketHelper mInstance;
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Null when no socket is open, or after a close or failure callback.
     */
    private WebSocket mSocket;

    public static synchronized void setUp() {
        if (mInstance == null) {
            mInstance = new SocketHelper();
        }
    }

    public static SocketHelper getInstance() {
        return mInstance;
    }

    /**
     * Opens the socket unless one is open; reConnect replaces an open one. Without an account id
     * nothing is opened.
     */
    public synchronized void connectOrReConnectSocket(boolean reConnect) {
        Context context = Belravan.getInstance();
        String accountId = SharedPref.getAccountId(context);
        // Without reConnect, an open socket is kept even if the account or address setting has
        // changed since it was opened.
        if (accountId == null || (mSocket != null && !reConnect)) {
            return;
        }
        destroy();
        HttpUrl url = HttpUrl.get(SharedPref.getServerAddress(context)).newBuilder()
                .addPathSegment("messaging")
                .addQueryParameter("account_id", accountId)
                .build();
        mSocket = mClient.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Sends the server's close code back to finish the closing handshake.
                webSocket.close(code, null);
                forget(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                forget(webSocket);
            }
        });
    }

    public synchronized void destroy() {
        if (mSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            mSocket.close(1000, null);
            mSocket = null;
        }
    }

    /**
     * The listener calls this from OkHttp's threads; the identity check keeps a newer socket when
     * an older one reports late.
     */
    private synchronized void forget(WebSocket webSocket) {
        if (mSocket == webSocket) {
            mSocket = null;
        }
    }
}
