package com.belravan.samvardhan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belravan.samvardhan.service.MessageService;

/**
 * Starts MessageService again on com.belravan.samvardhan.start, which MessageService and
 * MessageJobService broadcast when they are destroyed.
 */
public class MessageServiceStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MessageService.class));
    }
}
