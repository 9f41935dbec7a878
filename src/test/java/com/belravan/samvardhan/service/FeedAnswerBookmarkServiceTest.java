/*
 * Checks FeedAnswerBookmarkService both when it is started directly and when it is fired from a
 * notification's PendingIntent. Each run posts a FeedBookmarkEvent and updates the stub server's
 * bookmark set under the key "answer profile group feed answer". A direct start builds the key
 * from the group passed in, while a notification action builds it from the feed's own group. The
 * first test also expects the notification keyed by the answer id to be cleared.
 */
package com.belravan.samvardhan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;

import com.belravan.samvardhan.StubServerTest;
import com.belravan.samvardhan.eventbus.FeedBookmarkEvent;
import com.belravan.samvardhan.exception.GenericException;
import com.belravan.samvardhan.model.feed.Feed;
import com.belravan.samvardhan.model.feed.FeedAnswer;

import org.junit.Test;

public class FeedAnswerBookmarkServiceTest extends StubServerTest {

    @Test
    public void answerBookmarkIsAddedThenRemovedFromTheNotification() throws Exception {
        FeedAnswer answer = new FeedAnswer("answer-1");
        postNotification("answer-1");
        // The group passed here (group-1), not the feed's "group-own", is the one that ends up in
        // the stored key.
        FeedAnswerBookmarkService.startActionBookmark(app, "profile-1", "group-1", new Feed("feed-1", "group-own"), answer, 2, FeedAnswerBookmarkService.EXTRA_SCREEN_FOLLOWS, true);
        runStartedService();
        await(() -> events.size() == 1);
        FeedBookmarkEvent added = (FeedBookmarkEvent) events.get(0);
        assertTrue(added.isBookmarked() && added.isSuccess());
        assertEquals("answer-1", added.getFeedAnswer().getId());
        assertEquals(FeedAnswerBookmarkService.EXTRA_SCREEN_FOLLOWS, added.getScreenFrom());
        assertTrue(stub.bookmarks.contains("answer profile-1 group-1 feed-1 answer-1"));
        assertFalse(isNotificationShown("answer-1"));

        // Seeds the key that the notification path will remove, since that path uses the feed's
        // group; the group-1 entry added above must still be there afterwards.
        stub.bookmarks.add("answer profile-1 group-own feed-1 answer-1");
        FeedAnswerBookmarkService.buildActionBookmarkIntent(app, "profile-1", new Feed("feed-1", "group-own"), answer, false).send();
        runStartedService();
        await(() -> events.size() == 2);
        FeedBookmarkEvent removed = (FeedBookmarkEvent) events.get(1);
        assertTrue(!removed.isBookmarked() && removed.isSuccess());
        // Notification actions carry no list position, so the event reports
        // EXTRA_POSITION_INVALID.
        assertEquals(FeedAnswerBookmarkService.EXTRA_POSITION_INVALID, removed.getPosition());
        assertEquals("[answer profile-1 group-1 feed-1 answer-1]", stub.bookmarks.toString());
    }

    @Test
    public void eachAnswerNotificationOfOneFeedKeepsItsAction() throws Exception {
        Feed feed = new Feed("feed-1", "group-own");
        // Actions for two answers of the same feed are built, and sending the first must still
        // bookmark answer-1, so building the second may not overwrite it.
        PendingIntent first = FeedAnswerBookmarkService.buildActionBookmarkIntent(app, "profile-1", feed, new FeedAnswer("answer-1"), true);
        FeedAnswerBookmarkService.buildActionBookmarkIntent(app, "profile-1", feed, new FeedAnswer("answer-2"), true);
        first.send();
        runStartedService();
        await(() -> events.size() == 1);
        assertEquals("[answer profile-1 group-own feed-1 answer-1]", stub.bookmarks.toString());
    }

    @Test
    public void failedRemovalLeavesTheAnswerBookmarked() throws Exception {
        // With the server stopped the request fails, and the event reports the state before the
        // call (still bookmarked) together with a GenericException.
        stub.stop();
        FeedAnswerBookmarkService.startActionBookmark(app, "profile-1", "group-1", new Feed("feed-1", null), new FeedAnswer("answer-1"), 0, FeedAnswerBookmarkService.EXTRA_SCREEN_BOOKMARK, false);
        runStartedService();
        await(() -> events.size() == 1);
        FeedBookmarkEvent event = (FeedBookmarkEvent) events.get(0);
        assertTrue(event.isBookmarked());
        assertFalse(event.isSuccess());
        assertTrue(event.getException() instanceof GenericException);
    }
}
