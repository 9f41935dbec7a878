/*
 * Checks when MessageService and MessageJobService open the messaging websocket at the stub, which
 * records each open and close by account_id. Destroying either service must close the socket and
 * start MessageService again. CustomLog lines must be pushed to the stub's logs endpoint for
 * "debug-account" but stay in the local buffer for the default account.
 */
package com.belravan.samvardhan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.StubServerTest;
import com.belravan.samvardhan.model.SharedPref;
import com.belravan.samvardhan.utility.CustomLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class MessageServiceTest extends StubServerTest {

    @Test
    public void startedServiceConnectsAndIsStartedAgainAfterDestroy() throws Exception {
        assertConnectedThenStartedAgainAfterDestroy(Robolectric.buildService(MessageService.class).create().startCommand(0, 1));
    }

    @Test
    public void bindingOpensOneSocketOnlyWithAnAccount() throws Exception {
        // Without an account id, binding still returns a binder, but no socket opens within the
        // 300 ms pause.
        SharedPref.getPreferences(app).edit().remove(SharedPref.ACCOUNT_ID).commit();
        ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class).create();
        Intent intent = new Intent(app, MessageService.class);
        assertNotNull(controller.get().onBind(intent));
        Thread.sleep(300);
        assertTrue(stub.socketEvents.isEmpty());

        SharedPref.getPreferences(app).edit().putString(SharedPref.ACCOUNT_ID, "account-1").commit();
        controller.get().onBind(intent);
        // With an account set, binding and then starting must together open one socket: the event
        // list holds a single open.
        controller.startCommand(0, 1);
        await(() -> stub.openSockets.contains("account-1"));
        Thread.sleep(300);
        assertEquals("[open account-1]", stub.socketEvents.toString());
    }

    @Test
    public void scheduledJobConnectsAndReconnectsThroughDestroy() throws Exception {
        // A MessageJobService job is expected to be pending already, and get(0) throws if none was
        // scheduled.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(MessageJobService.class.getName(), job.getService().getClassName());
        ServiceController<MessageJobService> controller = Robolectric.buildService(MessageJobService.class).create();
        // onStartJob returning true tells the scheduler that the job's work goes on after the call
        // returns.
        assertTrue(controller.get().onStartJob(null));
        assertConnectedThenStartedAgainAfterDestroy(controller);
    }

    @Test
    public void debuggingAccountsLogLinesReachTheServer() throws Exception {
        SharedPref.getPreferences(app).edit().putString(SharedPref.ACCOUNT_ID, "debug-account").commit();
        CustomLog.getInstance().d("Test", "debug line");
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        // The stub prefixes each pushed line with the account id, and after the push the local
        // buffer must be empty.
        await(() -> stub.logLines.stream().anyMatch(line -> line.startsWith("debug-account: ") && line.endsWith("Test: debug line")));
        await(() -> CustomLog.getInstance().getLines().isEmpty());
    }

    @Test
    public void otherAccountsLogLinesStay() throws Exception {
        CustomLog.getInstance().d("Test", "private line");
        // The push is requested directly, yet after 300 ms nothing has reached the stub and the
        // line is still held locally.
        Belravan.getInstance().tryQueueingRemoteLogPushJob();
        Thread.sleep(300);
        assertTrue(stub.logLines.isEmpty());
        assertTrue(CustomLog.getInstance().getLines().stream().anyMatch(line -> line.endsWith("Test: private line")));
    }

    /**
     * Waits for the account-1 socket and then destroys the service, so the stub sees the close.
     * Idling the main looper then runs the posted work that must start MessageService again.
     */
    private void assertConnectedThenStartedAgainAfterDestroy(ServiceController<?> controller) throws Exception {
        await(() -> stub.openSockets.contains("account-1"));
        controller.destroy();
        await(() -> stub.socketEvents.contains("closed account-1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
