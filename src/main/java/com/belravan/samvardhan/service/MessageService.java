/*
 * Keeps the socket connection running as both a started and a bound service. The constructor sets
 * up SocketHelper, onBind and onStartCommand connect or reconnect the socket, and onDestroy
 * destroys it and broadcasts the start intent name. LocalBinder gives in-process clients the
 * service instance directly.
 */
package com.belravan.samvardhan.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.helper.SocketHelper;
import com.belravan.samvardhan.model.SharedPref;
import com.path.android.jobqueue.JobManager;

public class MessageService extends Service {

    final String TAG = MessageService.class.getSimpleName();
    final String SERVICE_START_INTENT_NAME = "com.belravan.samvardhan.start";
    private final IBinder mBinder = new LocalBinder();
    JobManager mJobManager;

    public class LocalBinder extends Binder{
        public MessageService getServiceInstance(){
            return MessageService.this;
        }
    }

    /**
     * SocketHelper is set up here, before any callback below calls SocketHelper.getInstance().
     */
    public MessageService() {
        SocketHelper.setUp();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // With no stored account id the binder is still returned, but no socket connection is
        // attempted.
        if(SharedPref.getAccountId(getApplicationContext()) == null){
            return mBinder;
        }
        SocketHelper.getInstance().connectOrReConnectSocket(false);
        Log.v(TAG, "OnBind");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SocketHelper.getInstance().connectOrReConnectSocket(false);
        Belravan.getInstance().tryQueueingRemoteLogPushJob();
        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mJobManager = Belravan.getInstance().getJobManager();
        Log.v(TAG, "onCreate service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SocketHelper.getInstance().destroy();
        // The start intent name is broadcast after the socket is torn down, the same order
        // MessageJobService uses.
        sendBroadcast(new Intent(SERVICE_START_INTENT_NAME));
        Log.v(TAG, "onDestroy service");
    }

}
