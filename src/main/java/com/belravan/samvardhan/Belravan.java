/*
 * Sets up process-wide state when the application is created: a random session id, a JobManager,
 * and a JobScheduler job for MessageJobService that needs any network. Server interfaces come from
 * one Retrofit instance kept in static fields and rebuilt whenever the stored server address
 * differs from the one it was built with. CustomLog lines are pushed through a grouped
 * RemoteLogPushJob, but only for account ids listed in R.array.debugging_account_ids. A static map
 * keeps expanded notification styles by id for other code to add, remove and read. The static
 * helpers read mInstance, so they need onCreate to have run first.
 */
package com.belravan.samvardhan;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.belravan.samvardhan.interfaces.FeedServerApi;
import com.belravan.samvardhan.interfaces.ServerApi;
import com.belravan.samvardhan.model.SharedPref;
import com.belravan.samvardhan.service.MessageJobService;
import com.belravan.samvardhan.utility.CustomLog;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the session id, the job manager and the server interfaces, and schedules
 * the messaging job when it is created.
 */
public class Belravan extends Application {

    /**
     * Fixed id: scheduling again with the same id replaces the pending job instead of adding a
     * second one.
     */
    private static final int MESSAGE_JOB_ID = 1001;

    /**
     * Set in onCreate; getRetrofit, isDebuggingAccountID and getDocumentsStorageDirectory
     * dereference it.
     */
    private static Belravan mInstance;
    private static String mSessionId;
    private static Retrofit mRetrofit;
    /**
     * The address mRetrofit was built with, compared on each getRetrofit call to detect a changed
     * setting.
     */
    private static String mServerAddress;
    /**
     * Expanded notification styles by feed or answer id, while their notifications show.
     */
    private static final Map<String, NotificationCompat.Style> mExpandedNotificationStyles = new HashMap<>();

    private JobManager mJobManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mSessionId = UUID.randomUUID().toString();
        mJobManager = new JobManager(this);

        // The job carries only a network requirement, not periodic or persisted, and is scheduled
        // again on each process start.
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(new JobInfo.Builder(MESSAGE_JOB_ID, new ComponentName(this, MessageJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    public static Belravan getInstance() {
        return mInstance;
    }

    public JobManager getJobManager() {
        return mJobManager;
    }

    public static String getSessionId() {
        return mSessionId;
    }

    /**
     * Each call makes a new proxy from the current Retrofit, so an address change reaches the next
     * getServer call; a proxy kept longer keeps its old base url.
     */
    public static ServerApi getServer() {
        return getRetrofit().create(ServerApi.class);
    }

    public static FeedServerApi getFeedServer() {
        return getRetrofit().create(FeedServerApi.class);
    }

    /**
     * Built again when the server address setting changes. Callbacks run on the main thread.
     */
    private static synchronized Retrofit getRetrofit() {
        String serverAddress = SharedPref.getServerAddress(mInstance);
        // Example: the setting changes from A to B; the next call finds mServerAddress A, builds
        // for B and stores B, and later calls with B reuse it; Retrofit's baseUrl rejects an
        // address whose path does not end in "/".
        if (mRetrofit == null || !serverAddress.equals(mServerAddress)) {
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(serverAddress)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            mServerAddress = serverAddress;
        }
        return mRetrofit;
    }

    /**
     * Queues a push of the waiting CustomLog lines, only for a debugging account.
     */
    public void tryQueueingRemoteLogPushJob() {
        String accountId = SharedPref.getAccountId(this);
        // Nothing is queued when no lines wait; a null account id also stops here because the
        // resource array holds no null.
        if (CustomLog.getInstance().getLines().isEmpty() || !isDebuggingAccountID(accountId)) {
            return;
        }
        mJobManager.addJobInBackground(new RemoteLogPushJob(accountId));
    }

    public static boolean isDebuggingAccountID(String accountId) {
        return Arrays.asList(mInstance.getResources().getStringArray(R.array.debugging_account_ids)).contains(accountId);
    }

    public static File getDocumentsStorageDirectory() {
        File directory = mInstance.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static void setExpandedNotificationStyle(String id, NotificationCompat.Style style) {
        mExpandedNotificationStyles.put(id, style);
    }

    public static void removeExpandedNotificationStyle(String id) {
        mExpandedNotificationStyles.remove(id);
    }

    public static Map<String, NotificationCompat.Style> getExpandedNotificationStyles() {
        return mExpandedNotificationStyles;
    }

    /**
     * Sends the waiting CustomLog lines to the server and drops them once it took them. Jobs of one
     * group run one at a time, so a line is sent once.
     */
    static class RemoteLogPushJob extends Job {
        private final String mAccountId;

        RemoteLogPushJob(String accountId) {
            super(new Params(1).groupBy("remote-log"));
            mAccountId = accountId;
        }

        /**
         * The lines are read in onRun, not at construction, so a job sends whatever is waiting
         * when it runs.
         */
        @Override
        public void onAdded() {
        }

        @Override
        public void onRun() throws Throwable {
            // getLines returns a copy: if 3 lines are read and 2 more are logged during the
            // request, removeLines(3) drops the first three and keeps the two new ones.
            List<String> lines = CustomLog.getInstance().getLines();
            if (lines.isEmpty()) {
                // A later queued job can find the list emptied by an earlier one and then does
                // nothing.
                return;
            }
            // execute is synchronous on the job's thread, so the main-thread callback executor
            // plays no part here.
            Response<ResponseBody> response = getServer().pushLogs(mAccountId, lines).execute();
            if (!response.isSuccessful()) {
                // Throwing instead of returning keeps removeLines from running after a refused
                // push.
                throw new IOException("Log push refused: " + response.code());
            }
            CustomLog.getInstance().removeLines(lines.size());
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected boolean shouldReRunOnThrowable(Throwable throwable) {
            // The lines stay, and the next tryQueueingRemoteLogPushJob sends them.
            return false;
        }
    }
}
