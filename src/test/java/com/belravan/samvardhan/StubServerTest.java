/*
 * Base class for Robolectric tests. Before each test it starts a StubServer on a system-chosen
 * port, given a new temporary folder and the tokens, and writes the server address, account and
 * tokens into preferences. The test registers itself on the default EventBus, and onEvent collects
 * every event into a thread-safe list. After each test it unregisters, closes any messaging socket
 * and stops the server. Helpers run the last started IntentService, idle the main looper until a
 * condition holds, and post or check notifications keyed by a string's hash.
 */
package com.belravan.samvardhan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belravan.samvardhan.helper.SocketHelper;
import com.belravan.samvardhan.model.SharedPref;
import com.belravan.samvardhan.tokenSecurity.TokenSecurityUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, signed in as "account-1" with a
 * current access token, and collects what the app posts on EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    /**
     * New for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    protected Application app;
    protected StubServer stub;
    protected NotificationManager notificationManager;
    /**
     * Events can be added from posting threads while the test thread reads the list.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void startStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Port 0 lets the system pick a free port; start's return value becomes the server
        // address.
        stub = new StubServer(files.getRoot(), "access-0", "refresh-0");
        // commit writes synchronously, so the settings are stored before the test begins.
        SharedPref.getPreferences(app).edit()
                .putString(SharedPref.SERVER_ADDRESS, stub.start(0))
                .putString(SharedPref.ACCOUNT_ID, "account-1")
                .putString(TokenSecurityUtility.ACCESS_TOKEN, "access-0")
                .putString(TokenSecurityUtility.REFRESH_TOKEN, "refresh-0")
                .commit();
        // EventBus finds onEvent by name, and its Object parameter matches every posted type.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopStub() throws Exception {
        EventBus.getDefault().unregister(this);
        // getInstance is null unless something called SocketHelper.setUp.
        if (SocketHelper.getInstance() != null) {
            SocketHelper.getInstance().destroy();
        }
        stub.stop();
    }

    public void onEvent(Object event) {
        events.add(event);
    }

    /**
     * Runs the IntentService that the app started last, as the system does: on its own thread.
     */
    protected void runStartedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // asSubclass throws ClassCastException when the started service is not an IntentService.
        Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
    }

    /**
     * Idles the main looper, where server callbacks run, until the condition holds.
     */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with 10 ms sleeps, roughly ten seconds plus idle time, before fail.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // Runs queued main-looper tasks, such as Retrofit callbacks posted through Belravan's
            // executor.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected void postNotification(String id) {
        // This helper and isNotificationShown agree because both use id.hashCode(); different ids
        // with equal hash codes map to the same notification.
        notificationManager.notify(id.hashCode(), new Notification());
    }

    protected boolean isNotificationShown(String id) {
        return shadowOf(notificationManager).getNotification(id.hashCode()) != null;
    }
}
