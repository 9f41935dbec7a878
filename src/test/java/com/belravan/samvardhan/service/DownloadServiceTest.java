/*
 * Exercises DownloadService against the stub server's files endpoint. With the storage write
 * permission granted, startDownload starts the service, which saves the file in the documents
 * storage directory and shows a progress notification whose id is the file name's hashCode. When
 * done it cancels that notification and opens the file only if some activity handles its MIME
 * type. Failures leave a "Failed to Download" notification and leave existing files untouched.
 * Without the permission, a dialog in the given activity either asks the system for it or is
 * dismissed.
 */
package com.belravan.samvardhan.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.StubServerTest;
import com.belravan.samvardhan.model.SharedPref;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class DownloadServiceTest extends StubServerTest {

    @Test
    public void downloadsLandInTheDocumentsFolderAndOpenWhereAViewerResolves() throws Exception {
        // Granting the permission up front makes startDownload start the service directly instead
        // of showing the permission dialog tested below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These two files become the bodies served at files/report.pdf and files/notes.txt.
        Files.write(new File(files.getRoot(), "report.pdf").toPath(), "pdf bytes".getBytes());
        Files.write(new File(files.getRoot(), "notes.txt").toPath(), "text bytes".getBytes());
        // Registers a viewer that answers ACTION_VIEW with the default category for
        // application/pdf only, so the PDF should open in it and the text file should find no
        // viewer.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.PdfActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // The display name contains a space, and the asserts below expect it saved, notified and
        // exposed as "My-Report.pdf".
        DownloadService.startDownload(app, SharedPref.getServerAddress(app) + "files/report.pdf", "My Report.pdf");
        runStartedService();
        // The worker thread posts the progress notification; only the main looper cancels it.
        for (int i = 0; i < 500 && !isNotificationShown("My-Report.pdf"); i++) {
            Thread.sleep(10);
        }
        // The notification id is the name's hashCode (see notificationText), so this reads the
        // progress text before completion cancels it.
        assertEquals("Downloading My-Report.pdf", notificationText("My-Report.pdf"));
        await(() -> !isNotificationShown("My-Report.pdf"));
        File report = new File(Belravan.getDocumentsStorageDirectory(), "My-Report.pdf");
        assertEquals("pdf bytes", new String(Files.readAllBytes(report.toPath())));
        // The file is opened through a content URI under the provider's documents path, with the
        // PDF type set on the intent.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.belravan.samvardhan.provider/documents/My-Report.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());

        DownloadService.startDownload(app, SharedPref.getServerAddress(app) + "files/notes.txt", "notes.txt");
        runStartedService();
        File notes = new File(Belravan.getDocumentsStorageDirectory(), "notes.txt");
        // Here the test only waits for the file and for the notification to be gone, without
        // checking the progress text.
        await(() -> notes.exists() && !isNotificationShown("notes.txt"));
        assertEquals("text bytes", new String(Files.readAllBytes(notes.toPath())));
        // No activity handles text for viewing, so nothing is started for the second download.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void badNameOrErrorStatusEndsInTheFailureNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Files.write(new File(files.getRoot(), "a.pdf").toPath(), "pdf bytes".getBytes());
        // A name containing ".." must not escape the documents directory: the download fails and
        // nothing appears in the parent folder.
        DownloadService.startDownload(app, SharedPref.getServerAddress(app) + "files/a.pdf", "../a.pdf");
        runStartedService();
        // The failure notification keeps the requested name, so its id is the hashCode of
        // "../a.pdf".
        await(() -> "Failed to Download ../a.pdf".equals(notificationText("../a.pdf")));
        assertFalse(new File(Belravan.getDocumentsStorageDirectory().getParentFile(), "a.pdf").exists());

        File earlier = new File(Belravan.getDocumentsStorageDirectory(), "b.pdf");
        Files.write(earlier.toPath(), "earlier bytes".getBytes());
        // The stub answers 404 for a missing file, and the earlier b.pdf must come through that
        // failure unchanged.
        DownloadService.startDownload(app, SharedPref.getServerAddress(app) + "files/missing.pdf", "b.pdf");
        runStartedService();
        await(() -> "Failed to Download b.pdf".equals(notificationText("b.pdf")));
        assertEquals("earlier bytes", new String(Files.readAllBytes(earlier.toPath())));
    }

    @Test
    public void withoutPermissionTheDialogAsksTheSystemOrIsCancelled() {
        // An activity is passed rather than the application, because the dialog is looked up in
        // this activity's support fragment manager.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DownloadService.startDownload(activity, SharedPref.getServerAddress(app) + "files/a.pdf", "a.pdf");
        // Without the write permission, no service is started at all.
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = shownPermissionDialog(activity);
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("STORAGE"));
        // The positive button must ask the system for exactly the write permission and nothing
        // else.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Repeating the download brings the dialog back, and the negative button must close it.
        DownloadService.startDownload(activity, SharedPref.getServerAddress(app) + "files/a.pdf", "a.pdf");
        dialog = shownPermissionDialog(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Idles the main looper first so the posted work that shows the dialog has run. If no fragment
     * carries the tag "permissiondialog", the lookup gives null and getDialog throws a
     * NullPointerException.
     */
    private AlertDialog shownPermissionDialog(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permissiondialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Returns null when no notification has that id, so the await conditions can compare the
     * result with equals without throwing.
     */
    private String notificationText(String fileName) {
        Notification notification = shadowOf(notificationManager).getNotification(fileName.hashCode());
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
