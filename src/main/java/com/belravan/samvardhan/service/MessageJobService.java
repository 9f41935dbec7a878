/*
 * Job-scheduler counterpart to MessageService. onCreate sets up SocketHelper, and each job start
 * connects or reconnects the socket and tries to queue the remote log push job. onDestroy, through
 * reConnectService, destroys the socket and broadcasts the start intent name.
 */
package com.belravan.samvardhan.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.helper.SocketHelper;
import com.belravan.samvardhan.utility.CustomLog;
import com.path.android.jobqueue.JobManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MessageJobService extends JobService {

    /**
     * Same action string as in MessageService, so both broadcasts reach the same receivers.
     */
    final String SERVICE_START_INTENT_NAME = "com.belravan.samvardhan.start";
    JobManager mJobManager;

    @Override
    public void onCreate() {
        super.onCreate();
        CustomLog.getInstance().d("MessageService", "In Message Job Service: onCreate");
        SocketHelper.setUp();
        mJobManager = Belravan.getInstance().getJobManager();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        CustomLog.getInstance().d("MessageService", "In Message Job Service: onDestroy");
        reConnectService();

    }

    /**
     * Returning true tells the scheduler the job's work continues after this method returns, so
     * the job stays active until it is stopped.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        CustomLog.getInstance().d("MessageService", "In Message Job Service: onStartJob");
        SocketHelper.getInstance().connectOrReConnectSocket(false);
        Belravan.getInstance().tryQueueingRemoteLogPushJob();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CustomLog.getInstance().d("MessageService", "In Message Job Service: onStopJob");
        // Returning true asks the scheduler to reschedule the job after it has been stopped.
        return true;
    }


    /**
     * Called from onDestroy. The socket is destroyed before the broadcast is sent.
     */
    public void reConnectService() {
        CustomLog.getInstance().d("MessageService", "In Message Job Service: reConnectService");
        SocketHelper.getInstance().destroy();
        // Broadcast asks the app to start the messaging service again
        sendBroadcast(new Intent(SERVICE_START_INTENT_NAME));
    }

}
