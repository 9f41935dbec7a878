/*
 * Checks that LogSessionService sends one session event to the stub's session/event endpoint,
 * carrying the app's session id and device id.
 */
package com.belravan.samvardhan.service;

import static org.junit.Assert.assertEquals;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.StubServerTest;
import com.belravan.samvardhan.model.SharedPref;

import org.junit.Test;

import java.util.Map;

public class LogSessionServiceTest extends StubServerTest {

    @Test
    public void sessionEventReachesTheServer() throws Exception {
        // The second argument must arrive as page_url and the third as referral.
        LogSessionService.startActionLog(app, "page_open", "/feed/1", "/home");
        runStartedService();
        await(() -> stub.sessionEvents.size() == 1);
        Map<String, String> event = stub.sessionEvents.get(0);
        assertEquals(Belravan.getSessionId(), event.get("session_id"));
        assertEquals("page_open", event.get("event_name"));
        assertEquals(SharedPref.getDeviceId(app), event.get("device_id"));
        assertEquals("/home", event.get("referral"));
        assertEquals("/feed/1", event.get("page_url"));
    }
}
