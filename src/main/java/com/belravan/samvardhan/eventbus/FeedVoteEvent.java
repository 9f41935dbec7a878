/*
 * Immutable result of an up or down vote on a question. The success constructor takes a flag and
 * leaves the exception null. The failure constructor takes an exception and fixes success to
 * false. Both go through the private constructor, so success and exception never come from one
 * call.
 */
package com.belravan.samvardhan.eventbus;

import com.belravan.samvardhan.model.feed.Feed;

/**
 * Outcome of a question vote. isUpVoted is the state the question is in after the request;
 * position and screenFrom are the caller's, handed back.
 */
public class FeedVoteEvent {

    private final boolean mUpVoted;
    private final boolean mSuccess;
    private final Feed mFeed;
    private final Exception mException;
    private final int mPosition;
    private final int mScreenFrom;

    private FeedVoteEvent(boolean upVoted, boolean success, Feed feed, Exception exception, int position, int screenFrom) {
        mUpVoted = upVoted;
        mSuccess = success;
        mFeed = feed;
        mException = exception;
        mPosition = position;
        mScreenFrom = screenFrom;
    }

    /**
     * success may be false here, which gives a failure with a null getException.
     */
    public FeedVoteEvent(boolean upVoted, boolean success, Feed feed, int position, int screenFrom) {
        this(upVoted, success, feed, null, position, screenFrom);
    }

    /**
     * upVoted still gives the question's resulting state, even though the request failed.
     */
    public FeedVoteEvent(boolean upVoted, Feed feed, Exception exception, int position, int screenFrom) {
        this(upVoted, false, feed, exception, position, screenFrom);
    }

    public boolean isUpVoted() {
        return mUpVoted;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Feed getFeed() {
        return mFeed;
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
