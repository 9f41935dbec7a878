/*
 * Checks FeedBookmarkService for question bookmarks against the stub server's bookmark set, keyed
 * "question profile group feed". A direct start keys the bookmark by the group passed in and
 * echoes the position and screen in the FeedBookmarkEvent. A notification action keys it by the
 * feed's own group and reports no position or screen. A stale access token is refreshed through
 * the stub's auth/refresh before the request is retried, and a server error comes back as the
 * pre-request state with the server's message.
 */
package com.belravan.samvardhan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belravan.samvardhan.StubServerTest;
import com.belravan.samvardhan.eventbus.FeedBookmarkEvent;
import com.belravan.samvardhan.exception.GeneralException;
import com.belravan.samvardhan.model.feed.Feed;
import com.belravan.samvardhan.tokenSecurity.TokenSecurityUtility;

import org.junit.Test;

public class FeedBookmarkServiceTest extends StubServerTest {

    @Test
    public void bookmarkIsAddedAndRemovedForTheGroupGiven() throws Exception {
        Feed feed = new Feed("feed-1", "group-own");
        postNotification("feed-1");
        // Position 3 and the list screen are only echoed back in the event; the stored key uses
        // group-1 rather than the feed's group.
        FeedBookmarkService.startActionBookmark(app, "profile-1", "group-1", feed, 3, FeedBookmarkService.EXTRA_SCREEN_LIST, true);
        runStartedService();
        await(() -> events.size() == 1);
        FeedBookmarkEvent added = (FeedBookmarkEvent) events.get(0);
        assertTrue(added.isBookmarked() && added.isSuccess());
        assertEquals(3, added.getPosition());
        assertEquals(FeedBookmarkService.EXTRA_SCREEN_LIST, added.getScreenFrom());
        assertTrue(stub.bookmarks.contains("question profile-1 group-1 feed-1"));
        assertFalse(isNotificationShown("feed-1"));

        FeedBookmarkService.startActionBookmark(app, "profile-1", "group-1", feed, 3, FeedBookmarkService.EXTRA_SCREEN_LIST, false);
        runStartedService();
        await(() -> events.size() == 2);
        FeedBookmarkEvent removed = (FeedBookmarkEvent) events.get(1);
        assertTrue(!removed.isBookmarked() && removed.isSuccess());
        assertTrue(stub.bookmarks.isEmpty());
    }

    @Test
    public void notificationActionUsesTheFeedsGroupAndRetriesWithARefreshedToken() throws Exception {
        // The stub answers 401 to any token other than its current one, so this forces a refresh
        // followed by a retry.
        TokenSecurityUtility.setAccessToken(app, "stale");
        FeedBookmarkService.buildActionUpVoteIntent(app, "profile-1", new Feed("feed-2", "group-own"), true).send();
        runStartedService();
        await(() -> events.size() == 1);
        FeedBookmarkEvent event = (FeedBookmarkEvent) events.get(0);
        assertTrue(event.isSuccess());
        assertEquals(FeedBookmarkService.EXTRA_POSITION_INVALID, event.getPosition());
        assertEquals(FeedBookmarkService.EXTRA_SCREEN_NO_SCREEN, event.getScreenFrom());
        assertTrue(stub.bookmarks.contains("question profile-1 group-own feed-2"));
        // The stub issues "access-N" on each refresh, and the app must have stored the token it
        // was issued.
        assertEquals(stub.getAccessToken(), TokenSecurityUtility.getAccessToken(app));
    }

    @Test
    public void serverErrorPostsTheStateBeforeTheRequestWithTheServersMessage() throws Exception {
        // A null profile id makes the stub answer 400 with "Missing profile_id". The event then
        // carries the pre-request state (not bookmarked) and that response body as the exception
        // message.
        FeedBookmarkService.startActionBookmark(app, null, "group-1", new Feed("feed-1", null), 0, FeedBookmarkService.EXTRA_SCREEN_LIST, true);
        runStartedService();
        await(() -> events.size() == 1);
        FeedBookmarkEvent event = (FeedBookmarkEvent) events.get(0);
        assertFalse(event.isBookmarked() || event.isSuccess());
        assertTrue(event.getException() instanceof GeneralException);
        assertEquals("Missing profile_id", event.getException().getMessage());
    }
}
