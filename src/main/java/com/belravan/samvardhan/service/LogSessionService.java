/*
 * Sends one session event to the server from the IntentService worker thread. startActionLog packs
 * the event name, page URL and referral into an intent, onHandleIntent unpacks them, and
 * handleActionLog adds the current session id and the stored device id before making the call.
 * Every listener callback is empty, so success, failures, a missing network and token refreshes
 * all end with nothing further done and no retry.
 */
package com.belravan.samvardhan.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.controllers.ServerInterface;
import com.belravan.samvardhan.exception.GeneralException;
import com.belravan.samvardhan.exception.GenericException;
import com.belravan.samvardhan.interfaces.ServerCallListener;
import com.belravan.samvardhan.model.SharedPref;

import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class LogSessionService extends IntentService {
    /**
     * The only action handled; intents with any other action are dropped.
     */
    private static final String ACTION_LOG = "com.belravan.samvardhan.service.action.LOG";

    /**
     * Keys shared by startActionLog and onHandleIntent. A missing extra reads back as null and is
     * passed on as null.
     */
    private static final String EXTRA_EVENT_NAME = "com.belravan.samvardhan.service.extra.NAME";
    private static final String EXTRA_PAGE_URL = "com.belravan.samvardhan.service.extra.page_url";
    private static final String EXTRA_PAGE_REFERRAL = "com.belravan.samvardhan.service.extra.referral";

    public LogSessionService() {
        super("LogSessionService");
    }

    /**
     * Starts this service to perform action Log with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionLog(Context context, String event_name, String page_url, String page_referral) {
        Intent intent = new Intent(context, LogSessionService.class);
        intent.setAction(ACTION_LOG);
        intent.putExtra(EXTRA_EVENT_NAME, event_name);
        intent.putExtra(EXTRA_PAGE_URL, page_url);
        intent.putExtra(EXTRA_PAGE_REFERRAL, page_referral);
        // Returns at once. Queued intents are handled one at a time in arrival order.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOG.equals(action)) {
                final String event_name = intent.getStringExtra(EXTRA_EVENT_NAME);
                final String page_url = intent.getStringExtra(EXTRA_PAGE_URL);
                final String page_referral = intent.getStringExtra(EXTRA_PAGE_REFERRAL);
                handleActionLog(event_name, page_url, page_referral);
            }
        }
    }

    private void handleActionLog(String event_name, String page_url, String page_referral) {
        // The session id is read when the intent is handled, not when it was queued, so a queued
        // event is logged under whatever session is current at that moment.
        String session_id = Belravan.getSessionId();
        ServerInterface.doServerCall(this, Belravan.getServer().logSessionEvent(session_id, event_name, SharedPref.getDeviceId(this), page_referral, page_url), new ServerCallListener() {
            @Override
            public void onSuccess(Response response) {

            }

            @Override
            public void onSpecialSuccess(String json) {

            }

            @Override
            public void onTokenRefreshed() {

            }

            @Override
            public void onGenericFailure(GenericException genericException) {

            }

            @Override
            public void onFailedCustom(GeneralException generalException) {

            }

            @Override
            public void onNoNetworkFound() {

            }
        });
    }

}
