/*
 * Immutable result of a bookmark request for either a question (Feed) or an answer (FeedAnswer).
 * The four public constructors decide which target is set, leaving the other null, and whether
 * this is a report with a success flag or a failure carrying an exception. All of them go through
 * one private constructor, so an event that holds an exception always has success false.
 */
package com.belravan.samvardhan.eventbus;

import com.belravan.samvardhan.model.feed.Feed;
import com.belravan.samvardhan.model.feed.FeedAnswer;

/**
 * Outcome of a question or answer bookmark request. isBookmarked is the state the feed or answer
 * is in after the request; position and screenFrom are the caller's, handed back.
 */
public class FeedBookmarkEvent {

    private final boolean mBookmarked;
    private final boolean mSuccess;
    private final Feed mFeed;
    private final FeedAnswer mFeedAnswer;
    private final Exception mException;
    private final int mPosition;
    private final int mScreenFrom;

    private FeedBookmarkEvent(boolean bookmarked, boolean success, Feed feed, FeedAnswer feedAnswer, Exception exception, int position, int screenFrom) {
        mBookmarked = bookmarked;
        mSuccess = success;
        mFeed = feed;
        mFeedAnswer = feedAnswer;
        mException = exception;
        mPosition = position;
        mScreenFrom = screenFrom;
    }

    /**
     * Question report with no exception; passing success false gives a failure with a null
     * getException.
     */
    public FeedBookmarkEvent(boolean bookmarked, boolean success, Feed feed, int position, int screenFrom) {
        this(bookmarked, success, feed, null, null, position, screenFrom);
    }

    /**
     * Question failure: success is fixed to false, and bookmarked still gives the resulting state.
     */
    public FeedBookmarkEvent(boolean bookmarked, Feed feed, Exception exception, int position, int screenFrom) {
        this(bookmarked, false, feed, null, exception, position, screenFrom);
    }

    /**
     * Answer report; getFeed is null.
     */
    public FeedBookmarkEvent(boolean bookmarked, boolean success, FeedAnswer feedAnswer, int position, int screenFrom) {
        this(bookmarked, success, null, feedAnswer, null, position, screenFrom);
    }

    /**
     * Answer failure: getFeed is null and success is false.
     */
    public FeedBookmarkEvent(boolean bookmarked, FeedAnswer feedAnswer, Exception exception, int position, int screenFrom) {
        this(bookmarked, false, null, feedAnswer, exception, position, screenFrom);
    }

    public boolean isBookmarked() {
        return mBookmarked;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Null for answer events, so receivers check which of getFeed and getFeedAnswer is set.
     */
    public Feed getFeed() {
        return mFeed;
    }

    public FeedAnswer getFeedAnswer() {
        return mFeedAnswer;
    }

    public Exception getException() {
        return mException;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getScreenFrom() {
        return mScreenFrom;
    }
}
