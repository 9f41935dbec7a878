/*
 * Parcelable answer that carries only its id, written to a Parcel and read back as one string.
 */
package com.belravan.samvardhan.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An answer to a feed question.
 */
public class FeedAnswer implements Parcelable {

    private final String mId;

    public FeedAnswer(String id) {
        mId = id;
    }

    /**
     * Reads the single string that writeToParcel writes.
     */
    protected FeedAnswer(Parcel in) {
        mId = in.readString();
    }

    public String getId() {
        return mId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeedAnswer> CREATOR = new Creator<FeedAnswer>() {
        @Override
        public FeedAnswer createFromParcel(Parcel in) {
            return new FeedAnswer(in);
        }

        @Override
        public FeedAnswer[] newArray(int size) {
            return new FeedAnswer[size];
        }
    };
}
