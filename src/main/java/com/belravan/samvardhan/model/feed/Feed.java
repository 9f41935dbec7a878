/*
 * Parcelable question with a fixed id and a changeable notification group id. Both strings are
 * written to a Parcel and read back in the same order.
 */
package com.belravan.samvardhan.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A question in a group's feed.
 */
public class Feed implements Parcelable {

    private final String mId;
    private String mNotificationGroupId;

    public Feed(String id, String notificationGroupId) {
        mId = id;
        mNotificationGroupId = notificationGroupId;
    }

    /**
     * Reads in writeToParcel's order; changing one order without the other swaps the two values.
     */
    protected Feed(Parcel in) {
        mId = in.readString();
        mNotificationGroupId = in.readString();
    }

    public String getId() {
        return mId;
    }

    public String getNotificationGroupId() {
        return mNotificationGroupId;
    }

    /**
     * Only the group id can change; mId is final.
     */
    public void setNotificationGroupId(String notificationGroupId) {
        mNotificationGroupId = notificationGroupId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mNotificationGroupId);
    }

    @Override
    public int describeContents() {
        // 0: the object holds no file descriptors.
        return 0;
    }

    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };
}
