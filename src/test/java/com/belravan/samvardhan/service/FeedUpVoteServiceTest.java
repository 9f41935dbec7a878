/*
 * Checks FeedUpVoteService against the stub server's vote map, which records "up" or "down" for
 * each question or answer key. Votes are started directly or fired from notification
 * PendingIntents. Question runs post a FeedVoteEvent, and a notification run also clears the
 * notification keyed by the feed id. Answer runs fired from a notification clear that answer's
 * notification and post no event. The offline case and a refused token refresh must each end in a
 * single failure event.
 */
package com.belravan.samvardhan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belravan.samvardhan.R;
import com.belravan.samvardhan.StubServerTest;
import com.belravan.samvardhan.eventbus.FeedVoteEvent;
import com.belravan.samvardhan.exception.GeneralException;
import com.belravan.samvardhan.model.feed.Feed;
import com.belravan.samvardhan.model.SharedPref;
import com.belravan.samvardhan.model.feed.FeedAnswer;
import com.belravan.samvardhan.tokenSecurity.TokenSecurityUtility;

import org.junit.Test;

public class FeedUpVoteServiceTest extends StubServerTest {

    @Test
    public void questionIsUpVotedThenDownVotedFromTheNotification() throws Exception {
        // The group passed in (group-1) forms the key, and position 5 comes back unchanged in the
        // event.
        FeedUpVoteService.startActionUpVote(app, "profile-1", "group-1", new Feed("feed-1", "group-own"), 5, FeedUpVoteService.EXTRA_SCREEN_LIST, true);
        runStartedService();
        await(() -> events.size() == 1);
        FeedVoteEvent up = (FeedVoteEvent) events.get(0);
        assertTrue(up.isUpVoted() && up.isSuccess());
        assertEquals(5, up.getPosition());
        assertEquals("up", stub.votes.get("question profile-1 group-1 feed-1"));

        postNotification("feed-1");
        // The notification action uses the feed's own group, so this down vote lands under a
        // different key than the up vote above.
        FeedUpVoteService.buildActionUpVoteIntent(app, "profile-1", new Feed("feed-1", "group-own"), false).send();
        runStartedService();
        await(() -> events.size() == 2);
        FeedVoteEvent down = (FeedVoteEvent) events.get(1);
        assertTrue(!down.isUpVoted() && down.isSuccess());
        assertEquals(FeedUpVoteService.EXTRA_SCREEN_NO_SCREEN, down.getScreenFrom());
        assertEquals("down", stub.votes.get("question profile-1 group-own feed-1"));
        assertFalse(isNotificationShown("feed-1"));
    }

    @Test
    public void answerIsVotedFromItsNotificationWithoutAnEvent() throws Exception {
        Feed feed = new Feed("feed-1", "group-own");
        FeedAnswer answer = new FeedAnswer("answer-1");
        postNotification("answer-1");
        // Answer votes post no event, so only the notification's disappearance and the vote map
        // show that this ran.
        FeedUpVoteService.buildAnswerActionUpVoteIntent(app, "profile-1", feed, answer, true).send();
        runStartedService();
        await(() -> !isNotificationShown("answer-1"));
        assertEquals("up", stub.votes.get("answer profile-1 group-own feed-1 answer-1"));

        FeedUpVoteService.buildAnswerActionUpVoteIntent(app, "profile-1", feed, answer, false).send();
        runStartedService();
        await(() -> "down".equals(stub.votes.get("answer profile-1 group-own feed-1 answer-1")));
        assertTrue(events.isEmpty());
    }

    @Test
    public void upAndDownActionsOfOneNotificationBothStayLive() throws Exception {
        Feed feed = new Feed("feed-1", "group-own");
        FeedAnswer answer = new FeedAnswer("answer-1");
        // Up and down actions are built for both the question and the answer, as one notification
        // would offer them. Sending the up ones afterwards must still vote up, so building a down
        // action may not replace its up counterpart.
        PendingIntent questionUp = FeedUpVoteService.buildActionUpVoteIntent(app, "profile-1", feed, true);
        FeedUpVoteService.buildActionUpVoteIntent(app, "profile-1", feed, false);
        PendingIntent answerUp = FeedUpVoteService.buildAnswerActionUpVoteIntent(app, "profile-1", feed, answer, true);
        FeedUpVoteService.buildAnswerActionUpVoteIntent(app, "profile-1", feed, answer, false);
        questionUp.send();
        answerUp.send();
        // Two sends start the service twice, so each of the two started services has to be run.
        runStartedService();
        runStartedService();
        await(() -> stub.votes.size() == 2);
        assertEquals("up", stub.votes.get("question profile-1 group-own feed-1"));
        assertEquals("up", stub.votes.get("answer profile-1 group-own feed-1 answer-1"));
    }

    @Test
    public void withoutNetworkTheNoNetworkEventIsPosted() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service must post the no-internet message without sending
        // any request to the stub.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        FeedUpVoteService.startActionUpVote(app, "profile-1", "group-1", new Feed("feed-1", null), 0, FeedUpVoteService.EXTRA_SCREEN_LIST, false);
        runStartedService();
        await(() -> events.size() == 1);
        FeedVoteEvent event = (FeedVoteEvent) events.get(0);
        // A down vote was asked for, so the reported state is the one before it: still up-voted.
        assertTrue(event.isUpVoted());
        assertEquals(app.getString(R.string.no_internet_found_longer), event.getException().getMessage());
        assertTrue(stub.votes.isEmpty());
    }

    @Test
    public void refusedTokenRefreshEndsInOneFailure() throws Exception {
        // The stale access token draws a 401, and the test expects the stub to refuse the refresh
        // token "revoked" with 401 "Refresh token refused".
        SharedPref.getPreferences(app).edit().putString(TokenSecurityUtility.ACCESS_TOKEN, "stale")
                .putString(TokenSecurityUtility.REFRESH_TOKEN, "revoked").commit();
        FeedUpVoteService.startActionUpVote(app, "profile-1", "group-1", new Feed("feed-1", null), 0, FeedUpVoteService.EXTRA_SCREEN_LIST, true);
        runStartedService();
        await(() -> events.size() == 1);
        // The pause and the idle give any second failure event time to arrive before the count is
        // checked again.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        FeedVoteEvent event = (FeedVoteEvent) events.get(0);
        assertTrue(event.getException() instanceof GeneralException);
        assertEquals("Refresh token refused", event.getException().getMessage());
    }
}
