/*
 * Downloads a file from a URL into the app's documents storage directory, shows its progress as a
 * notification, and then opens the file in a viewer. startDownload checks storage permission and
 * either shows a permission dialog or queues an intent for this service. onStart rebuilds the
 * shared static CLIENT for each start request. onHandleIntent passes the URL and the cleaned file
 * name to handleActionDownload, which runs downloadFile on an I/O thread and handles its result on
 * the main thread. The progress, failure and success steps all use the file name's hash as the
 * notification id, so each later step replaces or cancels the earlier notification for that file.
 */
package com.belravan.samvardhan.service;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.R;
import com.belravan.samvardhan.fragments.PermissionDialogFragment;
import com.belravan.samvardhan.helper.MimeHelper;
import com.belravan.samvardhan.model.SharedPref;
import com.fastaccess.permission.base.PermissionHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.Okio;

/**
 * Intents are handled one at a time on the IntentService worker thread, but the download itself
 * continues on an RxJava I/O thread after onHandleIntent has returned.
 */
public class DownloadService extends IntentService {
    private static final String TAG = "DownloadService";
    private static final String ACTION_DOWNLOAD = "com.belravan.samvardhan.service.action.DOWNLOAD";
    private static final String EXTRA_URL = "com.belravan.samvardhan.service.extra.EXTRA_URL";
    private static final String EXTRA_FILE_NAME = "com.belravan.samvardhan.service.extra.EXTRA_FILE_NAME";
    /**
     * Every downloadFile subscription reads this field. It starts as a default client and is
     * replaced in onStart, so a download subscribed before any service start uses the default
     * settings.
     */
    private static OkHttpClient CLIENT = new OkHttpClient();

    /**
     * startDownload checks only index 0. The array and its parallel label array
     * mRequiredPermissionText are passed together to PermissionDialogFragment.
     */
    private static final String[] mRequiredPermission = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] mRequiredPermissionText = new String[]{
            "STORAGE"
    };

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Starts this service to perform action Download with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startDownload(Context context, String url, String fileName) {
        // Without write permission no intent is queued. An activity context gets the permission
        // dialog, any other context gets nothing, and the caller must call again once permission
        // is granted.
        if (!PermissionHelper.isPermissionGranted(context, mRequiredPermission[0])) {
            if (context instanceof AppCompatActivity) {
                showPermissionDialog((AppCompatActivity) context);
            }

            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        context.startService(intent);
    }

    /**
     * Downloads a file from the network
     *
     * @param url Source URL to download
     */
    public static Observable<File> downloadFile(final String url, final String name) throws Exception {
        // The directory is resolved when downloadFile is called, not on subscription, so an
        // exception from it is thrown by downloadFile itself rather than delivered through
        // onError.
        final File directory = Belravan.getDocumentsStorageDirectory();
        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                // Nothing here runs until subscription. Because handleActionDownload uses
                // subscribeOn(Schedulers.io()), this body and the blocking execute call run on an
                // I/O thread.
                Request request = new Request.Builder().url(url).build();
                try {
                    // A subscriber that has already disposed gets no request and no signal.
                    if (!emitter.isDisposed()) {
                        File downloadedFile = new File(directory.getPath() + "/" + name);
                        // The trailing separator makes the prefix test exact. With directory
                        // /data/docs, the name ../x.pdf resolves to /data/x.pdf and ../docs2/x.pdf
                        // resolves to /data/docs2/x.pdf; neither starts with /data/docs/, so both
                        // are rejected, while sub/x.pdf passes.
                        String basePath = directory.getCanonicalPath() + File.separator;
                        if (!downloadedFile.getCanonicalPath().startsWith(basePath)) {
                            emitter.onError(new IOException("Invalid file name"));
                            return;
                        }
                        // execute blocks until the response headers arrive. An IOException from
                        // it, or from the write below, is caught at the end and becomes onError.
                        Response response = CLIENT.newCall(request).execute();

                        // you can access body of response
                        if (response != null && response.isSuccessful() && response.body() != null) {
                            // Only a successful body is written, so an error page never replaces
                            // the file. It is streamed whole into the file before the existence
                            // check below. Closing the body and the sink releases the connection
                            // and the file, also when a write fails.
                            try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(downloadedFile))) {
                                sink.writeAll(body.source());
                            }

                            // Writing through Okio.sink creates the file, so this normally holds.
                            // The file is then emitted once and the stream completes.
                            if (downloadedFile.exists()) {
                                emitter.onNext(downloadedFile);
                                emitter.onComplete();
                            } else {
                                emitter.onError(new IOException("File was not downloaded"));
                            }
                        } else {
                            // An unread error response is closed to release its connection.
                            if (response != null) {
                                response.close();
                            }
                            // The status code is not carried in this error; the subscriber only
                            // sees this generic message.
                            emitter.onError(new Exception("Response is null or unsuccessful"));
                        }
                    }
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Runs on the main thread for each start request, after super.onStart has queued the intent.
     * It replaces the static CLIENT that downloadFile reads when it subscribes.
     */
    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        super.onStart(intent, startId);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followRedirects(true);
        builder.followSslRedirects(true);

        // Full request and response bodies are logged only when Belravan.isDebuggingAccountID
        // accepts the stored account id.
        if (Belravan.isDebuggingAccountID(SharedPref.getAccountId(Belravan.getInstance().getApplicationContext()))) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }
        CLIENT = builder.build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_URL);
                // Spaces become dashes: "My Report.pdf" becomes "My-Report.pdf". This cleaned name
                // is used for the file on disk, the notification id and the extension.
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME).replace(" ", "-");
                // Only exceptions thrown before handleActionDownload subscribes reach these
                // catches; download errors arrive later in its error consumer. An IOException
                // gives the permission message and any other exception gives the generic failure
                // message.
                try {
                    handleActionDownload(url, fileName);
                } catch (IOException e) {
                    Log.d(TAG, "onHandleIntent: " + e.getLocalizedMessage());
                    startNotification(fileName, false, "Need permission to Downlaod " + fileName);
                } catch (Exception e) {
                    Log.d(TAG, "onHandleIntent: " + e.getMessage());
                    startNotification(fileName, false, "Failed to Downlaod " + fileName);
                }
            }
        }
    }

    /**
     * Handle action Download in the provided background thread with the provided
     * parameters.
     */
    private void handleActionDownload(String url, final String fileName) throws Exception {
        // The notification is posted first as an ongoing, indeterminate progress notification. The
        // returned manager may be null, and then the consumers below neither cancel it nor post a
        // failure notification.
        final NotificationManager notificationManager = startNotification(fileName, true, "Downloading " + fileName);

        // The returned subscription is not kept and nothing here disposes it, so the download runs
        // until it succeeds or fails.
        downloadFile(url, fileName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        // Open file
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // FileProvider turns the private file into a content URI. The authority
                        // string must match a provider declared for the app whose paths include
                        // the documents directory, or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(
                                DownloadService.this,
                                "com.belravan.samvardhan.provider",
                                file);
                        // The extension is the text after the last dot: "My-Report.v2.pdf" gives
                        // "pdf", and a name with no dot gives the whole name.
                        String extension = fileName.split("\\.")[fileName.split("\\.").length - 1];
                        intent.setDataAndType(uri, MimeHelper.parseMime(extension).toString());
                        // The viewer needs the read grant to open the content URI, and NEW_TASK is
                        // required to start an activity from a service context.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PackageManager pm = getPackageManager();
                        // If no installed app can open this type, nothing is launched, but the
                        // progress notification is still cancelled.
                        if (intent.resolveActivity(pm) != null) {
                            startActivity(intent);
                        }

                        if (notificationManager != null) {
                            notificationManager.cancel(fileName.hashCode());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // The failure notification reuses the file-name id, so it replaces the
                        // ongoing progress notification with a dismissable one.
                        if (notificationManager != null) {
                            Log.d(TAG, "accept: " + e.getMessage());
                            startNotification(fileName, false, "Failed to Download " + fileName);
                        }
                    }
                });
    }

    /**
     * Builds and posts a notification under fileName.hashCode() and returns the manager it used,
     * or null when the service is unavailable, in which case nothing is posted. With bProgress
     * true the notification shows an indeterminate bar and is ongoing, so the user cannot swipe it
     * away; with false it is a plain dismissable message.
     */
    @Nullable
    private NotificationManager startNotification(String fileName, boolean bProgress, String message) {
        Context context = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("Belravan");
        builder.setContentText(message);
        builder.setNumber(101);
        builder.setSmallIcon(R.mipmap.notification_icon);
        builder.setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setGroupSummary(true);
        builder.setOnlyAlertOnce(true);
        builder.setGroup("belravan-download");

        if (bProgress) {
            builder.setProgress(0, 0, true);
        }

        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setOngoing(bProgress);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The vibration pattern starts at once, with no delay, and vibrates for 200 ms.
        builder.setVibrate(new long[]{0L, 200});

        Notification notification = builder.build();

        // Auto Cancel on Notification trigger
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // LED on notification
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Notifications are keyed only by the name's hash, so a second download of the same
            // name replaces the first one's notification.
            notificationManager.notify(fileName.hashCode(), notification);
        }

        return notificationManager;
    }

    /*
     * Get Extension from File URL
     */
    private String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    /*
     * Show dialog to user to request permissions
     */
    private static void showPermissionDialog(AppCompatActivity context) {
        if (context == null) {
            return;
        }

        // An earlier dialog with the same tag is removed in the same transaction, so at most one
        // permission dialog is shown. show commits the transaction, and addToBackStack lets Back
        // reverse it.
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("permissiondialog");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        // Create and show the dialog
        PermissionDialogFragment.newInstance(mRequiredPermission, mRequiredPermissionText)
                .show(ft, "permissiondialog");
    }

    /*
     * Hide dialog requesting permission
     */
    private static void hidePermissionDialog(AppCompatActivity context) {
        if (context == null) {
            return;
        }

        // Removes the tagged dialog if it is present and commits. With no dialog, an empty
        // transaction is committed.
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("permissiondialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.commit();
    }
}
