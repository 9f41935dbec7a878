/*
 * Adds or removes a bookmark on a feed question through a server call, with requests queued and
 * run one at a time on an IntentService worker thread. Callers either start it directly with
 * startActionBookmark, passing list position and screen, or get a PendingIntent from
 * buildActionUpVoteIntent. onHandleIntent unpacks the extras, applies any group id to the feed,
 * and picks the add or remove path. Each path posts a FeedBookmarkEvent on EventBus carrying the
 * position and screen so the caller can update its row. On success it also cancels the feed's
 * notification and clears its expanded style, and cancels the summary notification once no styles
 * remain.
 */
package com.belravan.samvardhan.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.belravan.samvardhan.Belravan;
import com.belravan.samvardhan.R;
import com.belravan.samvardhan.controllers.ServerInterface;
import com.belravan.samvardhan.eventbus.FeedBookmarkEvent;
import com.belravan.samvardhan.exception.GeneralException;
import com.belravan.samvardhan.exception.GenericException;
import com.belravan.samvardhan.interfaces.ServerCallListener;
import com.belravan.samvardhan.model.feed.Feed;
import com.belravan.samvardhan.tokenSecurity.TokenSecurityUtility;

import de.greenrobot.event.EventBus;

import retrofit2.Response;

public class FeedBookmarkService extends IntentService {

    /**
     * Only this action is handled; intents with any other action, or a null intent, do nothing in
     * onHandleIntent.
     */
    private static final String ACTION_BOOKMARK = "com.belravan.samvardhan.service.action.BOOKMARK";

    private static final String EXTRA_FEED = "com.belravan.samvardhan.service.extra.feed";
    /**
     * Boolean extra where true adds a bookmark and false removes one; when it is absent,
     * onHandleIntent reads false and takes the removal path.
     */
    private static final String EXTRA_DO_BOOKMARK = "com.belravan.samvardhan.service.extra.doupvote";
    private static final String EXTRA_PROFILE_ID = "com.belravan.samvardhan.service.extra.profileId";
    private static final String EXTRA_GROUP_ID = "com.belravan.samvardhan.service.extra.groupId";
    private static final String EXTRA_LIST_POSITION = "com.belravan.samvardhan.service.extra.position";
    private static final String EXTRA_SCREEN_FROM = "com.belravan.samvardhan.service.extra.screen.from";

    /**
     * Values for screenFrom, passed unchanged into every FeedBookmarkEvent so listeners can tell
     * which screen started the request.
     */
    public static final int EXTRA_SCREEN_LIST = 456;
    public static final int EXTRA_SCREEN_BOOKMARK = 457;
    /**
     * Defaults read when the position or screen extra is absent. A missing screen yields
     * EXTRA_SCREEN_NO_SCREEN, the only value for which progress toasts appear.
     */
    public static final int EXTRA_POSITION_INVALID = -100;
    public static final int EXTRA_SCREEN_NO_SCREEN = -99;

    public FeedBookmarkService() {
        super("FeedBookmarkService");
    }

    /**
     * Starts this service to add or remove a bookmark on the given feed. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionBookmark(Context context, String profileId, String groupId, Feed feed, int position, int screenFrom, boolean doBookmark) {
        Intent intent = new Intent(context, FeedBookmarkService.class);
        intent.setAction(ACTION_BOOKMARK);
        intent.putExtra(EXTRA_FEED, feed);
        intent.putExtra(EXTRA_DO_BOOKMARK, doBookmark);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_LIST_POSITION, position);
        intent.putExtra(EXTRA_SCREEN_FROM, screenFrom);
        // Each call is queued by IntentService and handled after any earlier request finishes.
        context.startService(intent);
    }

    /**
     * Leaves out group id, position and screen, so the handler sees a null group id, position -100
     * and screen -99, and shows its toasts.
     */
    public static PendingIntent buildActionUpVoteIntent(Context context, String profileId, Feed feed, boolean doBookmark) {
        Intent intent = new Intent(context, FeedBookmarkService.class);
        intent.setAction(ACTION_BOOKMARK);
        intent.putExtra(EXTRA_FEED, feed);
        intent.putExtra(EXTRA_DO_BOOKMARK, doBookmark);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        // Request code is the feed id's hashCode, the same number used as the notification id
        // cancelled on success; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for that
        // feed.
        return PendingIntent.getService(context, feed.getId().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_BOOKMARK.equals(action)) {
                // A feed must be supplied; the following steps call methods on it without a null
                // check.
                Feed feed = intent.getParcelableExtra(EXTRA_FEED);
                boolean doBookmark = intent.getBooleanExtra(EXTRA_DO_BOOKMARK, false);
                String profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
                String groupId = intent.getStringExtra(EXTRA_GROUP_ID);
                int position = intent.getIntExtra(EXTRA_LIST_POSITION, EXTRA_POSITION_INVALID);
                int screenFrom = intent.getIntExtra(EXTRA_SCREEN_FROM, EXTRA_SCREEN_NO_SCREEN);

                // With no group id extra the parcelled feed keeps its own, and that value is what
                // the server request sends.
                if (groupId != null) {
                    feed.setNotificationGroupId(groupId);
                }

                handleActionQuestionBookmark(profileId, feed, position, screenFrom, doBookmark);
            }
        }
    }

    private void handleActionQuestionBookmark(String profileId, Feed feed, int position, int screenFrom, boolean doBookmark) {
        if (doBookmark) {
            // Progress toasts appear only for requests with no screen, such as those from
            // buildActionUpVoteIntent.
            if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                Toast.makeText(this, "Adding question to bookmarks", Toast.LENGTH_SHORT).show();
            }
            bookmarkQuestion(profileId, feed, position, screenFrom);
        } else {
            if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                Toast.makeText(this, "Removing question from bookmarks", Toast.LENGTH_SHORT).show();
            }
            removeBookmarkQuestion(profileId, feed, position, screenFrom);
        }
    }

    /**
     * onTokenRefreshed calls this method again, which re-reads the access token and resends the
     * request; Java's synchronized is reentrant, so that nested call does not block.
     */
    private synchronized void bookmarkQuestion(String profileId, Feed feed, int position, int screenFrom) {
        String accessToken = TokenSecurityUtility.getAccessToken(getApplicationContext());
        String apiEndPoint = getString(R.string.FEED_BOOKMARK_QUESTION);

        ServerInterface.doServerCall(this, Belravan.getFeedServer().bookmarkQuestion(apiEndPoint, accessToken, profileId, feed.getNotificationGroupId(), feed.getId()), new ServerCallListener() {
            @Override
            public void onSuccess(Response response) {
                // The first flag is true here and false in the removal success; failure events
                // pass the opposite of the requested action, so listeners get the state the item
                // had before the request.
                EventBus.getDefault().post(new FeedBookmarkEvent(true, true, feed, position, screenFrom));
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
                // Notification id is the feed id's hashCode, matching the request code of
                // buildActionUpVoteIntent.
                notificationManagerCompat.cancel(feed.getId().hashCode());
                Belravan.setExpandedNotificationStyle(feed.getId(), null);
                // The entry is removed before the size check, so the check counts only styles for
                // other feeds.
                Belravan.removeExpandedNotificationStyle(feed.getId());
                if (Belravan.getExpandedNotificationStyles().size() == 0) {
                    // The summary notification uses the hashCode of a fixed string as its id and
                    // is cancelled only when the style map is empty.
                    notificationManagerCompat.cancel("com.belravan.samvardhan.summary".hashCode());
                }
            }

            @Override
            public void onSpecialSuccess(String data) {
            }

            @Override
            public void onTokenRefreshed() {
                bookmarkQuestion(profileId, feed, position, screenFrom);
            }

            @Override
            public void onGenericFailure(GenericException e) {
                EventBus.getDefault().post(new FeedBookmarkEvent(false, feed, e, position, screenFrom));
                // Add failures always toast, whatever the screen; removal failures toast only for
                // EXTRA_SCREEN_NO_SCREEN.
                Toast.makeText(FeedBookmarkService.this, "Failed to bookmark question", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailedCustom(GeneralException e) {
                EventBus.getDefault().post(new FeedBookmarkEvent(false, feed, e, position, screenFrom));
                Toast.makeText(FeedBookmarkService.this, "Failed to bookmark question", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNoNetworkFound() {
                // No connection is wrapped in a plain Exception with a user-facing message, so
                // listeners get the same event shape as for other failures.
                Exception e = new Exception(getString(R.string.no_internet_found_longer));
                EventBus.getDefault().post(new FeedBookmarkEvent(false, feed, e, position, screenFrom));
                Toast.makeText(FeedBookmarkService.this, "Failed to bookmark question", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirrors bookmarkQuestion with the removal endpoint and inverted event flags; a token refresh
     * retries through this same method.
     */
    private synchronized void removeBookmarkQuestion(String profileId, Feed feed, int position, int screenFrom) {
        Log.d("feedVoting", "handleActionQuestionBookmark: " + false);
        String accessToken = TokenSecurityUtility.getAccessToken(this);
        String apiEndPoint = getString(R.string.FEED_REMOVE_BOOKMARK_QUESTION);

        ServerInterface.doServerCall(FeedBookmarkService.this, Belravan.getFeedServer().removeBookmarkQuestion(apiEndPoint, accessToken, profileId, feed.getNotificationGroupId(), feed.getId()), new ServerCallListener() {
            @Override
            public void onSuccess(Response response) {
                // A false first flag reports the question as no longer bookmarked.
                EventBus.getDefault().post(new FeedBookmarkEvent(false, true, feed, position, screenFrom));
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
                notificationManagerCompat.cancel(feed.getId().hashCode());
                Belravan.setExpandedNotificationStyle(feed.getId(), null);
                Belravan.removeExpandedNotificationStyle(feed.getId());
                if (Belravan.getExpandedNotificationStyles().size() == 0) {
                    notificationManagerCompat.cancel("com.belravan.samvardhan.summary".hashCode());
                }
            }

            @Override
            public void onSpecialSuccess(String data) {

            }

            @Override
            public void onTokenRefreshed() {
                removeBookmarkQuestion(profileId, feed, position, screenFrom);
            }

            @Override
            public void onGenericFailure(GenericException e) {
                // Posting true tells the screen the question is still bookmarked, so a row updated
                // before the request can revert.
                EventBus.getDefault().post(new FeedBookmarkEvent(true, feed, e, position, screenFrom));
                if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                    Toast.makeText(FeedBookmarkService.this, "Failed to remove question from bookmark", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailedCustom(GeneralException e) {
                EventBus.getDefault().post(new FeedBookmarkEvent(true, feed, e, position, screenFrom));
                if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                    Toast.makeText(FeedBookmarkService.this, "Failed to remove question from bookmark", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNoNetworkFound() {
                // Same no-connection wrapping as the add path, but the event reports the question
                // as still bookmarked.
                Exception e = new Exception(getString(R.string.no_internet_found_longer));
                EventBus.getDefault().post(new FeedBookmarkEvent(true, feed, e, position, screenFrom));
                if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                    Toast.makeText(FeedBookmarkService.this, "Failed to remove question from bookmark", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
