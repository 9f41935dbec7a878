/*
 * Sends question and answer votes to the feed server from a background IntentService. It is
 * started either directly from a screen through startActionUpVote or from notification actions
 * built by the two PendingIntent factories. onHandleIntent reads the extras back by action and
 * hands question votes to handleActionQuestionUpVote and answer votes to handleActionAnswerUpVote,
 * which choose the up or down call. Each call goes through ServerInterface.doServerCall with a
 * listener. Question outcomes are posted on the default EventBus as FeedVoteEvent, and every
 * success cancels the item's notification and removes its entry from Belravan's expanded
 * notification styles, cancelling the summary notification once none remain.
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
import com.belravan.samvardhan.eventbus.FeedVoteEvent;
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
public class FeedUpVoteService extends IntentService {
    /**
     * Two actions share this service and onHandleIntent dispatches on them, so a new action needs
     * both a builder that sets it and a matching branch there.
     */
    private static final String ACTION_UPVOTE = "com.belravan.samvardhan.service.action.UPVOTE";
    private static final String ACTION_UPVOTE_ANSWER = "com.belravan.samvardhan.service.action.UPVOTE.ANSWER";

    /**
     * Values for the screen-from extra. Only EXTRA_SCREEN_NO_SCREEN is tested in this class: it is
     * the default when no screen is given and turns on the question toasts. The other values just
     * travel into FeedVoteEvent.
     */
    public static final int EXTRA_SCREEN_LIST = 456;
    public static final int EXTRA_SCREEN_BOOKMARK = 457;
    public static final int EXTRA_SCREEN_NO_SCREEN = -99;
    /**
     * Default list position when the extra is absent, as in the intents built for notifications;
     * it reaches FeedVoteEvent unchanged.
     */
    public static final int EXTRA_POSITION_INVALID = -100;

    /**
     * Extra keys shared by the builders and onHandleIntent. They must match, or reading falls back
     * to the defaults or null; a missing do-upvote extra reads as false and is handled as a
     * downvote.
     */
    private static final String EXTRA_PROFILE_ID = "com.belravan.samvardhan.service.extra.profileId";
    private static final String EXTRA_FEED = "com.belravan.samvardhan.service.extra.feed";
    private static final String EXTRA_ANSWER = "com.belravan.samvardhan.service.extra.feed.answer";
    private static final String EXTRA_DO_UPVOTE = "com.belravan.samvardhan.service.extra.doupvote";
    private static final String EXTRA_GROUP_ID = "com.belravan.samvardhan.service.extra.groupId";
    private static final String EXTRA_LIST_POSITION = "com.belravan.samvardhan.service.extra.position";
    private static final String EXTRA_SCREEN_FROM = "com.belravan.samvardhan.service.extra.screen.from";

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public FeedUpVoteService() {
        super("FeedUpVoteService");
    }

    /**
     * Starts this service to perform action UpVote with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUpVote(Context context, String profileId, String groupId, Feed feed, int listPosition, int screenFrom, boolean doUpvote) {
        // Unlike the notification builders, this also carries the group id, list position and
        // source screen, which are handed back in FeedVoteEvent.
        Intent intent = new Intent(context, FeedUpVoteService.class);
        intent.setAction(ACTION_UPVOTE);
        intent.putExtra(EXTRA_FEED, feed);
        intent.putExtra(EXTRA_DO_UPVOTE, doUpvote);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_LIST_POSITION, listPosition);
        intent.putExtra(EXTRA_SCREEN_FROM, screenFrom);
        // startService only queues the intent, so this returns before the server is contacted; the
        // vote runs later on the worker thread, one intent at a time.
        context.startService(intent);
    }

    /**
     * Builds a notification action for a question vote. No group id, position or screen is set, so
     * onHandleIntent uses the feed's own notification group id, EXTRA_POSITION_INVALID and
     * EXTRA_SCREEN_NO_SCREEN. For example, feed id "f1" gives request codes "f1true".hashCode()
     * for the upvote and "f1false".hashCode() for the downvote.
     */
    public static PendingIntent buildActionUpVoteIntent(Context context, String profileId, Feed feed, boolean doUpvote) {
        Intent intent = new Intent(context, FeedUpVoteService.class);
        intent.setAction(ACTION_UPVOTE);
        intent.putExtra(EXTRA_FEED, feed);
        intent.putExtra(EXTRA_DO_UPVOTE, doUpvote);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        // Extras are not compared when matching pending intents, so the request code takes the
        // feed id and the direction. The upvote and downvote actions of one notification then stay
        // apart, and FLAG_CANCEL_CURRENT replaces only an earlier intent for the same vote.
        return PendingIntent.getService(context, (feed.getId() + doUpvote).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Same as buildActionUpVoteIntent but for an answer vote. The feed is included because the
     * answer calls also send the feed id and its notification group id.
     */
    public static PendingIntent buildAnswerActionUpVoteIntent(Context context, String profileId, Feed feed, FeedAnswer answer, boolean doUpvote) {
        Intent intent = new Intent(context, FeedUpVoteService.class);
        intent.setAction(ACTION_UPVOTE_ANSWER);
        intent.putExtra(EXTRA_FEED, feed);
        intent.putExtra(EXTRA_ANSWER, answer);
        intent.putExtra(EXTRA_DO_UPVOTE, doUpvote);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        // Keyed by the answer id and the direction, so the upvote and downvote actions of one
        // answer notification stay apart.
        return PendingIntent.getService(context, (answer.getId() + doUpvote).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or any action other than the two above, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPVOTE.equals(action)) {
                final Feed feed = intent.getParcelableExtra(EXTRA_FEED);
                final boolean doUpVote = intent.getBooleanExtra(EXTRA_DO_UPVOTE, false);
                final String profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
                final String groupId = intent.getStringExtra(EXTRA_GROUP_ID);
                // Notification-built intents lack these extras. A notification upvote therefore
                // arrives with listPosition -100 and screenFrom -99, and that screen value makes
                // the "Up voting question" toast show.
                final int listPosition = intent.getIntExtra(EXTRA_LIST_POSITION, EXTRA_POSITION_INVALID);
                final int screenFrom = intent.getIntExtra(EXTRA_SCREEN_FROM, EXTRA_SCREEN_NO_SCREEN);
                // Only an explicit group id replaces the one already in the parcelled feed; the
                // server calls read it back through getNotificationGroupId.
                if (groupId != null) {
                    feed.setNotificationGroupId(groupId);
                }
                handleActionQuestionUpVote(profileId, feed, listPosition, screenFrom, doUpVote);
            } else if (ACTION_UPVOTE_ANSWER.equals(action)) {
                final Feed feed = intent.getParcelableExtra(EXTRA_FEED);
                final FeedAnswer answer = intent.getParcelableExtra(EXTRA_ANSWER);
                final boolean doUpVote = intent.getBooleanExtra(EXTRA_DO_UPVOTE, false);
                final String profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
                handleActionAnswerUpVote(profileId, feed, answer, doUpVote);
            }
        }
    }

    /**
     * Answer votes always toast. ACTION_UPVOTE_ANSWER is set only by
     * buildAnswerActionUpVoteIntent, which carries no source screen.
     */
    private void handleActionAnswerUpVote(String profileId, final Feed feed, FeedAnswer answer, boolean doUpVote) {
        if (doUpVote) {
            Toast.makeText(this, "Up voting answer", Toast.LENGTH_SHORT).show();
            upVoteAnswer(profileId, feed, answer);
        } else {
            Toast.makeText(this, "Down voting answer", Toast.LENGTH_SHORT).show();
            downVoteAnswer(profileId, feed, answer);
        }
    }

    /**
     * The token read here is passed into downVoteQuestion, while upVoteQuestion reads its own.
     * Progress toasts show only when no source screen was given.
     */
    private void handleActionQuestionUpVote(String profileId, final Feed feed, final int listPosition, final int screenFrom, boolean doUpVote) {
        String accessToken = TokenSecurityUtility.getAccessToken(getApplicationContext());
        if (doUpVote) {
            if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                Toast.makeText(this, "Up voting question", Toast.LENGTH_SHORT).show();
            }
            upVoteQuestion(profileId, feed, listPosition, screenFrom);
        } else {
            if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                Toast.makeText(this, "Down voting question", Toast.LENGTH_SHORT).show();
            }
            downVoteQuestion(profileId, accessToken, feed, listPosition, screenFrom);
        }
    }

    /**
     * Calls the URL from R.string.FEED_FOLLOW_QUESTION with the token, profile, the feed's
     * notification group id and the feed id. It is synchronized on the service instance and is
     * called again from onTokenRefreshed.
     */
    private synchronized void upVoteQuestion(final String profileId, final Feed feed, final int listPosition, final int screenFrom) {
        Log.d("feedVoting", "handleActionQuestionUpVote: true");
        String loginToken = TokenSecurityUtility.getAccessToken(this);
        String url = getString(R.string.FEED_FOLLOW_QUESTION);
        ServerInterface.doServerCall(this, Belravan.getFeedServer().upVoteQuestion(url, loginToken, profileId, feed.getNotificationGroupId(), feed.getId()),
                new ServerCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // A success event is posted with both flags true and carries the list
                        // position and screen back to subscribers.
                        EventBus.getDefault().post(new FeedVoteEvent(true, true, feed, listPosition, screenFrom));
                        // Cancels the notification whose id is the feed id's hash, and clears the
                        // style entry keyed by that feed id.
                        NotificationManagerCompat.from(getApplicationContext()).cancel(feed.getId().hashCode());
                        Belravan.setExpandedNotificationStyle(feed.getId(), null);
                        Belravan.removeExpandedNotificationStyle(feed.getId());
                        // Once the styles collection is empty, the summary notification is
                        // cancelled as well; its id is the hash of the fixed summary string.
                        if (Belravan.getExpandedNotificationStyles().size() == 0) {
                            NotificationManagerCompat.from(getApplicationContext()).cancel("com.belravan.samvardhan.summary".hashCode());
                        }
                    }

                    @Override
                    public void onSpecialSuccess(String json) {

                    }

                    @Override
                    public void onTokenRefreshed() {
                        // Retries with the same arguments. upVoteQuestion reads the token again at
                        // its start, so the retry uses the refreshed one.
                        upVoteQuestion(profileId, feed, listPosition, screenFrom);
                    }

                    @Override
                    public void onGenericFailure(GenericException genericException) {
                        // Upvote failures post an event with false and the cause. They always
                        // toast, even when a screen started the vote, unlike downvote failures.
                        EventBus.getDefault().post(new FeedVoteEvent(false, feed, genericException, listPosition, screenFrom));
                        Toast.makeText(FeedUpVoteService.this, "Failed to upvote question", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailedCustom(GeneralException generalException) {
                        EventBus.getDefault().post(new FeedVoteEvent(false, feed, generalException, listPosition, screenFrom));
                        Toast.makeText(FeedUpVoteService.this, "Failed to upvote question", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNoNetworkFound() {
                        // A missing network comes with no exception, so one is built from the
                        // no-internet string for subscribers.
                        Exception exception = new Exception(getString(R.string.no_internet_found_longer));
                        EventBus.getDefault().post(new FeedVoteEvent(false, feed, exception, listPosition, screenFrom));
                        Toast.makeText(FeedUpVoteService.this, "Failed to upvote question", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Answer votes post no FeedVoteEvent: success only clears notifications and failure only
     * toasts. The request sends the feed id and its notification group id along with the answer
     * id.
     */
    private synchronized void upVoteAnswer(final String profileId, final Feed feed, final FeedAnswer answer) {
        String loginToken = TokenSecurityUtility.getAccessToken(getApplicationContext());
        String url = getString(R.string.FEED_UPVOTE_ANSWER);
        ServerInterface.doServerCall(this, Belravan.getFeedServer().upVoteFeedAnswer(url, loginToken, profileId, feed.getNotificationGroupId(), feed.getId(), answer.getId()),
                new ServerCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Answer notifications and style entries are keyed by the answer id, not
                        // the feed id.
                        NotificationManagerCompat.from(getApplicationContext()).cancel(answer.getId().hashCode());
                        Belravan.setExpandedNotificationStyle(answer.getId(), null);
                        Belravan.removeExpandedNotificationStyle(answer.getId());
                        if (Belravan.getExpandedNotificationStyles().size() == 0) {
                            NotificationManagerCompat.from(getApplicationContext()).cancel("com.belravan.samvardhan.summary".hashCode());
                        }
                    }

                    @Override
                    public void onSpecialSuccess(String json) {

                    }

                    @Override
                    public void onTokenRefreshed() {
                        // Retries after a token refresh; the token is read again at the top of the
                        // method.
                        upVoteAnswer(profileId, feed, answer);
                    }

                    @Override
                    public void onGenericFailure(GenericException genericException) {
                        Toast.makeText(FeedUpVoteService.this, "Failed to upvote answer", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailedCustom(GeneralException generalException) {
                        Toast.makeText(FeedUpVoteService.this, "Failed to upvote answer", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNoNetworkFound() {
                        Toast.makeText(FeedUpVoteService.this, "Failed to upvote answer", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Unlike the other three calls, this takes the token as a parameter, so its refresh retry must
     * fetch a new token before calling again.
     */
    private synchronized void downVoteQuestion(final String profileId, String loginToken, final Feed feed, final int listPosition, final int screenFrom) {
        Log.d("feedVoting", "handleActionQuestionUpVote: false");
        String url = getString(R.string.FEED_UNFOLLOW_QUESTION);
        ServerInterface.doServerCall(this, Belravan.getFeedServer().downVoteQuestion(url, loginToken, profileId, feed.getNotificationGroupId(), feed.getId()),
                new ServerCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // The first flag is false here, against true in upVoteQuestion, to mark a
                        // downvote.
                        EventBus.getDefault().post(new FeedVoteEvent(false, true, feed, listPosition, screenFrom));
                        NotificationManagerCompat.from(getApplicationContext()).cancel(feed.getId().hashCode());
                        Belravan.setExpandedNotificationStyle(feed.getId(), null);
                        Belravan.removeExpandedNotificationStyle(feed.getId());
                        if (Belravan.getExpandedNotificationStyles().size() == 0) {
                            NotificationManagerCompat.from(getApplicationContext()).cancel("com.belravan.samvardhan.summary".hashCode());
                        }
                    }

                    @Override
                    public void onSpecialSuccess(String json) {

                    }

                    @Override
                    public void onTokenRefreshed() {
                        // Reads the refreshed token, because passing loginToken through again
                        // would resend the value that needed refreshing.
                        String loginToken = TokenSecurityUtility.getAccessToken(FeedUpVoteService.this);
                        downVoteQuestion(profileId, loginToken, feed, listPosition, screenFrom);
                    }

                    @Override
                    public void onGenericFailure(GenericException genericException) {
                        // Downvote failures post true, where upvote failures post false. Their
                        // toast shows only when no source screen was given.
                        EventBus.getDefault().post(new FeedVoteEvent(true, feed, genericException, listPosition, screenFrom));
                        if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                            Toast.makeText(FeedUpVoteService.this, "Failed to downvote question", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailedCustom(GeneralException generalException) {
                        EventBus.getDefault().post(new FeedVoteEvent(true, feed, generalException, listPosition, screenFrom));
                        if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                            Toast.makeText(FeedUpVoteService.this, "Failed to downvote question", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNoNetworkFound() {
                        // Same event as the other failures, with an exception built to hold the
                        // no-internet message.
                        Exception exception = new Exception(getString(R.string.no_internet_found_longer));
                        EventBus.getDefault().post(new FeedVoteEvent(true, feed, exception, listPosition, screenFrom));
                        if (screenFrom == EXTRA_SCREEN_NO_SCREEN) {
                            Toast.makeText(FeedUpVoteService.this, "Failed to downvote question", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Mirrors upVoteAnswer against the URL from R.string.FEED_DOWNVOTE_ANSWER: no event for any
     * outcome, notification cleanup on success and a toast on failure.
     */
    private synchronized void downVoteAnswer(final String profileId, final Feed feed, final FeedAnswer answer) {
        String loginToken = TokenSecurityUtility.getAccessToken(getApplicationContext());
        String url = getString(R.string.FEED_DOWNVOTE_ANSWER);
        ServerInterface.doServerCall(this, Belravan.getFeedServer().downVoteFeedAnswer(url, loginToken, profileId, feed.getNotificationGroupId(), feed.getId(), answer.getId()),
                new ServerCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        NotificationManagerCompat.from(getApplicationContext()).cancel(answer.getId().hashCode());
                        Belravan.setExpandedNotificationStyle(answer.getId(), null);
                        Belravan.removeExpandedNotificationStyle(answer.getId());
                        if (Belravan.getExpandedNotificationStyles().size() == 0) {
                            NotificationManagerCompat.from(getApplicationContext()).cancel("com.belravan.samvardhan.summary".hashCode());
                        }
                    }

                    @Override
                    public void onSpecialSuccess(String json) {

                    }

                    @Override
                    public void onTokenRefreshed() {
                        // Retries after a token refresh; the token is read again at the top of the
                        // method.
                        downVoteAnswer(profileId, feed, answer);
                    }

                    @Override
                    public void onGenericFailure(GenericException genericException) {
                        Toast.makeText(FeedUpVoteService.this, "Failed to downvote answer", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailedCustom(GeneralException generalException) {
                        Toast.makeText(FeedUpVoteService.this, "Failed to downvote answer", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNoNetworkFound() {
                        Toast.makeText(FeedUpVoteService.this, "Failed to downvote answer", Toast.LENGTH_SHORT).show();
                    }
                });

    }
}
