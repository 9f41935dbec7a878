/*
 * Feed actions as form-encoded POSTs: bookmark and remove a bookmark, for questions and for
 * answers, and up and down votes, for questions and for answers. Each sends the profile, group and
 * feed ids, plus answer_id for answer actions, to the url the caller passes. The Authorization
 * header gets the token exactly as given. Bodies come back as raw ResponseBody for the caller to
 * read.
 */
package com.belravan.samvardhan.interfaces;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Feed endpoints. The url is the endpoint from the R.string FEED_* resources, relative to the
 * server address; the access token goes in the Authorization header.
 */
public interface FeedServerApi {

    @FormUrlEncoded
    @POST
    Call<ResponseBody> bookmarkQuestion(@Url String url, @Header("Authorization") String accessToken,
            @Field("profile_id") String profileId, @Field("group_id") String groupId,
            @Field("feed_id") String feedId);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> removeBookmarkQuestion(@Url String url, @Header("Authorization") String accessToken,
            @Field("profile_id") String profileId, @Field("group_id") String groupId,
            @Field("feed_id") String feedId);

    /**
     * Same as bookmarkQuestion plus answer_id; Retrofit leaves out a field or header whose value
     * is null.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> bookmarkAnswer(@Url String url, @Header("Authorization") String accessToken,
            @Field("profile_id") String profileId, @Field("group_id") String groupId,
            @Field("feed_id") String feedId, @Field("answer_id") String answerId);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> removeBookmarkAnswer(@Url String url, @Header("Authorization") String accessToken,
            @Field("profile_id") String profileId, @Field("group_id") String groupId,
            @Field("feed_id") String feedId, @Field("answer_id") String answerId);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> upVoteQuestion(@Url String url, @Header("Authorization") String accessToken,
            @Field("profile_id") String profileId, @Field("group_id") String groupId,
            @Field("feed_id") String feedId);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> downVoteQuestion(@Url String url, @Header("Authorization") String accessToken,
            @Field("profile_id") String profileId, @Field("group_id") String groupId,
            @Field("feed_id") String feedId);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> upVoteFeedAnswer(@Url String url, @Header("Authorization") String accessToken,
            @Field("profile_id") String profileId, @Field("group_id") String groupId,
            @Field("feed_id") String feedId, @Field("answer_id") String answerId);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> downVoteFeedAnswer(@Url String url, @Header("Authorization") String accessToken,
            @Field("profile_id") String profileId, @Field("group_id") String groupId,
            @Field("feed_id") String feedId, @Field("answer_id") String answerId);
}
