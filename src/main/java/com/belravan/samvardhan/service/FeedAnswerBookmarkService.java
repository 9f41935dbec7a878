/*
 * Sends a bookmark or unbookmark request for one feed answer from a queued background intent.
 * Intents come from startActionBookmark, called with a screen code and list position, or from the
 * PendingIntent built by buildActionBookmarkIntent, which carries neither. onHandleIntent unpacks
 * the parcelled feed and answer, applies an optional group id, and picks bookmarkAnswer or
 * removeBookmarkAnswer from the doBookmark flag. Each of those two methods builds a
 * ServerInterface call with the stored access token and a listener. The listener posts a
 * FeedBookmarkEvent on the default EventBus for success and for each failure kind, clears the
 * answer's notification on success, and repeats the same method after a token refresh.
 */
package com.belravan.samvardhan.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.belravan.samvardhan.model.feed.FeedAnswer;
import com.belravan.samvardhan.tokenSecurity.TokenSecurityUtility;

import de.greenrobot.event.EventBus;

import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FeedAnswerBookmarkService extends IntentService {
    /**
     * This is the only action handled; onHandleIntent ignores intents with any other action.
     */
    private static final String ACTION_BOOKMARK = "com.belravan.samvardhan.service.action.feed.answer.BOOKMARK";

    private static final String EXTRA_DO_BOOKMARK = "com.belravan.samvardhan.service.extra.feed.answer.do.bookmark";
    private static final String EXTRA_PROFILE_ID = "com.belravan.samvardhan.service.extra.feed.answer.profileId";
    private static final String EXTRA_GROUP_ID = "com.belravan.samvardhan.service.extra.feed.answer.groupId";
    /**
     * Screen codes travel in EXTRA_SCREEN_FROM and come back unchanged in every FeedBookmarkEvent.
     * EXTRA_SCREEN_NO_SCREEN is also the default when the extra is absent, as it is in intents
     * from buildActionBookmarkIntent.
     */
    public static final int EXTRA_SCREEN_NO_SCREEN = -99;
    public static final int EXTRA_SCREEN_LIST = 456;
    public static final int EXTRA_SCREEN_BOOKMARK = 457;
    public static final int EXTRA_SCREEN_FOLLOWS = 458;
    private static final String EXTRA_SCREEN_FROM = "com.belravan.samvardhan.service.extra.feed.answer.screen.from";
    /**
     * This is the list position read when EXTRA_LIST_POSITION is absent, as in notification
     * intents. Like a real position, it is passed into the events unchanged.
     */
    public static final int EXTRA_POSITION_INVALID = -100;
    private static final String EXTRA_FEED = "com.belravan.samvardhan.service.extra.feed.answer.feed";
    private static final String EXTRA_FEED_ANSWER = "com.belravan.samvardhan.service.extra.feed.answer.feed.answer";
    private static final String EXTRA_LIST_POSITION = "com.belravan.samvardhan.service.feed.answer.extra.position";


    public FeedAnswerBookmarkService() {
        super("FeedAnswerBookmarkService");
    }

    /**
     * Starts this service to perform action Answer Bookmark with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionBookmark(Context context, String profileId, String groupId,
                                           Feed feed, FeedAnswer feedAnswer,
                                           int listPosition, final int screenFrom,
                                           boolean doBookmark) {

        // listPosition and screenFrom are not part of the request itself. They are only passed
        // back in the events.
        Intent intent = new Intent(context, FeedAnswerBookmarkService.class);
        intent.setAction(ACTION_BOOKMARK);
        intent.putExtra(EXTRA_FEED, feed);
        intent.putExtra(EXTRA_FEED_ANSWER, feedAnswer);
        intent.putExtra(EXTRA_DO_BOOKMARK, doBookmark);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_LIST_POSITION, listPosition);
        intent.putExtra(EXTRA_SCREEN_FROM, screenFrom);
        context.startService(intent);
    }

    /*
     * Build Answer Bookmark Intent to be used via Notification
     */
    public static PendingIntent buildActionBookmarkIntent(Context context, String profileId,
                                                          Feed feed, FeedAnswer feedAnswer,
                                                          boolean doBookmark) {

        // Unlike startActionBookmark, this intent carries no group id, list position or screen.
        // onHandleIntent therefore falls back to EXTRA_POSITION_INVALID and EXTRA_SCREEN_NO_SCREEN
        // and leaves the feed's group id as parcelled. feedAnswer must be non-null, because its id
        // is hashed for the request code.
        Intent intent = new Intent(context, FeedAnswerBookmarkService.class);
        intent.setAction(ACTION_BOOKMARK);
        intent.putExtra(EXTRA_FEED, feed);
        intent.putExtra(EXTRA_FEED_ANSWER, feedAnswer);
        intent.putExtra(EXTRA_DO_BOOKMARK, doBookmark);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);

        // The request code is the answer id's hash, so each answer notification gets its own
        // PendingIntent, even when several answers belong to one feed. FLAG_CANCEL_CURRENT replaces
        // an earlier intent for the same answer so its doBookmark extra is current.
        return PendingIntent.getService(context, feedAnswer.getId().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_BOOKMARK.equals(action)) {
                // Feed and answer are dereferenced later without checks, so every intent must
                // carry both, as both builder methods do.
                Feed feed = intent.getParcelableExtra(EXTRA_FEED);
                FeedAnswer feedAnswer = intent.getParcelableExtra(EXTRA_FEED_ANSWER);
                // A missing flag reads as false, which means removal.
                boolean doBookmark = intent.getBooleanExtra(EXTRA_DO_BOOKMARK, false);
                String profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
                String groupId = intent.getStringExtra(EXTRA_GROUP_ID);
                int listPosition = intent.getIntExtra(EXTRA_LIST_POSITION, EXTRA_POSITION_INVALID);
                int screenFrom = intent.getIntExtra(EXTRA_SCREEN_FROM, EXTRA_SCREEN_NO_SCREEN);

                // Only startActionBookmark supplies a group id. When one is present it overrides
                // the feed's own, and this value is sent to the server as the notification group
                // id.
                if (groupId != null) {
                    feed.setNotificationGroupId(groupId);
                }

                handleActionAnswerBookmark(profileId, feed, feedAnswer, listPosition,
                        screenFrom, doBookmark);
            }
        }
    }

    /**
     * Handle action Answer Bookmark in the provided background thread with the provided
     * parameters.
     */
    private void handleActionAnswerBookmark(String profileId, Feed feed, FeedAnswer feedAnswer,
                                            int listPosition, int screenFrom, boolean doBookmark) {
        // A Toast announces the change only for screen-less requests, such as those from
        // notification intents; requests with a screen code get no Toast here.
        if (doBookmark) {
            if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                Toast.makeText(FeedAnswerBookmarkService.this, "Bookmarking this answer", Toast.LENGTH_SHORT).show();
            }

            this.bookmarkAnswer(profileId, feed, feedAnswer, listPosition,
                    screenFrom);
        } else {
            if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                Toast.makeText(FeedAnswerBookmarkService.this, "Removing answer from bookmarks", Toast.LENGTH_SHORT).show();
            }

            this.removeBookmarkAnswer(profileId, feed, feedAnswer, listPosition,
                    screenFrom);
        }
    }

    /*
     * Bookmark an answer
     */
    private synchronized void bookmarkAnswer(final String profileId, final Feed feed,
                                             final FeedAnswer feedAnswer,
                                             final int listPosition, final int screenFrom) {
        // The token is read on each call, so a retry after onTokenRefreshed sends whatever token
        // is stored at that point. Both request methods are synchronized on this service instance,
        // so their bodies never run at the same time.
        String accesstoken = TokenSecurityUtility.getAccessToken(getApplicationContext());
        // The endpoint comes from a string resource and is passed to the feed server call on every
        // request.
        final String URL_FEED_BOOKMARK_ANSWER = this.getString(R.string.FEED_BOOKMARK_ANSWER);

        ServerCallListener listener = new ServerCallListener() {
            @Override
            public void onSuccess(Response response) {
                // On success the first argument is true here and false in removeBookmarkAnswer's
                // success event. listPosition and screenFrom are echoed back unchanged.
                EventBus.getDefault().post(new FeedBookmarkEvent(true, true, feedAnswer, listPosition, screenFrom));

                NotificationManagerCompat notificationManager =
                        NotificationManagerCompat.from(getApplicationContext());
                // First clears the answer's notification, posted under the hash of its id, and
                // then its stored expanded style. When no styles remain, the group summary
                // notification, keyed by the hash of a fixed string, is cancelled too.
                notificationManager.cancel(feedAnswer.getId().hashCode());

                Belravan.setExpandedNotificationStyle(feedAnswer.getId(), null);
                Belravan.removeExpandedNotificationStyle(feedAnswer.getId());

                if (Belravan.getExpandedNotificationStyles().size() == 0) {
                    notificationManager.cancel("com.belravan.samvardhan.summary".hashCode());
                }
            }

            @Override
            public void onTokenRefreshed() {
                // Repeats the whole request through this method with the same arguments. Each
                // refresh starts another full call.
                bookmarkAnswer(profileId, feed, feedAnswer, listPosition,
                        screenFrom);
            }

            @Override
            public void onGenericFailure(GenericException exception) {
                // All three bookmark failure paths post false as the first argument along with the
                // exception, and show a Toast whatever the screen.
                EventBus.getDefault().post(new FeedBookmarkEvent(false, feedAnswer, exception, listPosition, screenFrom));
                Toast.makeText(FeedAnswerBookmarkService.this, "Failed to bookmark answer", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailedCustom(GeneralException error) {
                EventBus.getDefault().post(new FeedBookmarkEvent(false, feedAnswer, error, listPosition, screenFrom));
                Toast.makeText(FeedAnswerBookmarkService.this, "Failed to bookmark answer", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNoNetworkFound() {
                // The no-network case wraps the string resource message in a plain Exception, so
                // it fits the same event constructor as the other failures.
                Exception exception =  new Exception(FeedAnswerBookmarkService.this.getString(R.string.no_internet_found_longer));
                EventBus.getDefault().post(new FeedBookmarkEvent(false, feedAnswer, exception, listPosition, screenFrom));
                Toast.makeText(FeedAnswerBookmarkService.this, "Failed to bookmark answer", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSpecialSuccess(String additionalMessage) {

            }
        };


        // The profile id, the feed's notification group id, the feed id and the answer id are sent
        // with the token, and the listener above receives the outcome.
        ServerInterface.doServerCall(this, Belravan.getFeedServer().
                bookmarkAnswer(URL_FEED_BOOKMARK_ANSWER, accesstoken, profileId,
                        feed.getNotificationGroupId(), feed.getId(), feedAnswer.getId()), listener);
    }


    /*
     * Remove an answer from bookmark list
     */
    private synchronized void removeBookmarkAnswer(final String profileId, final Feed feed,
                                                   final FeedAnswer feedAnswer,
                                                   final int listPosition, final int screenFrom) {
        // Follows the same flow as bookmarkAnswer, but uses the removal endpoint and mirrored
        // event flags.
        final String accesstoken = TokenSecurityUtility.getAccessToken(FeedAnswerBookmarkService.this);
        final String URL_FEED_REMOVE_BOOKMARK_ANSWER = this.getString(R.string.FEED_REMOVE_BOOKMARK_ANSWER);

        ServerCallListener listener = new ServerCallListener() {
            @Override
            public void onSuccess(Response response) {
                // Removal success posts false as the first argument; the notification clean-up
                // below is the same as in bookmarkAnswer.
                EventBus.getDefault().post(new FeedBookmarkEvent(false, true, feedAnswer, listPosition, screenFrom));

                NotificationManagerCompat notificationManager =
                        NotificationManagerCompat.from(getApplicationContext());

                notificationManager.cancel(feedAnswer.getId().hashCode());

                Belravan.setExpandedNotificationStyle(feedAnswer.getId(), null);
                Belravan.removeExpandedNotificationStyle(feedAnswer.getId());

                if (Belravan.getExpandedNotificationStyles().size() == 0) {
                    notificationManager.cancel("com.belravan.samvardhan.summary".hashCode());
                }
            }

            @Override
            public void onTokenRefreshed() {
                // Repeats the removal with the same arguments once the token has been refreshed,
                // so it rereads the stored token.
                removeBookmarkAnswer(profileId, feed, feedAnswer, listPosition,
                        screenFrom);
            }

            @Override
            public void onGenericFailure(GenericException exception) {
                // A failed removal posts true as the first argument, the reverse of a failed
                // bookmark. Unlike bookmark failures, it shows the Toast only for screen-less
                // requests.
                EventBus.getDefault().post(new FeedBookmarkEvent(true, feedAnswer, exception, listPosition, screenFrom));

                if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                    Toast.makeText(FeedAnswerBookmarkService.this, "Failed to remove answer from bookmark", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailedCustom(GeneralException error) {
                EventBus.getDefault().post(new FeedBookmarkEvent(true, feedAnswer, error, listPosition, screenFrom));

                if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                    Toast.makeText(FeedAnswerBookmarkService.this, "Failed to remove answer from bookmark", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNoNetworkFound() {
                // Same message wrapping as the bookmark path, but with the removal flag value and
                // the screen-only Toast rule.
                Exception exception =  new Exception(FeedAnswerBookmarkService.this.getString(R.string.no_internet_found_longer));
                EventBus.getDefault().post(new FeedBookmarkEvent(true, feedAnswer, exception, listPosition, screenFrom));

                if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                    Toast.makeText(FeedAnswerBookmarkService.this, "Failed to remove answer from bookmark", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSpecialSuccess(String additionalMessage) {

            }
        };


        // The same identifiers as the bookmark call are sent, but to the removal endpoint, with
        // the outcome going to the listener above.
        ServerInterface.doServerCall(this, Belravan.getFeedServer().
                removeBookmarkAnswer(URL_FEED_REMOVE_BOOKMARK_ANSWER, accesstoken, profileId,
                        feed.getNotificationGroupId(), feed.getId(), feedAnswer.getId()), listener);
    }
}
