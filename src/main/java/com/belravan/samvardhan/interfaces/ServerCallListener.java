package com.belravan.samvardhan.interfaces;

import com.belravan.samvardhan.exception.GeneralException;
import com.belravan.samvardhan.exception.GenericException;

import retrofit2.Response;

/**
 * Outcome of ServerInterface.doServerCall. Every callback runs on the main thread.
 */
public interface ServerCallListener {

    void onSuccess(Response response);

    void onSpecialSuccess(String data);

    /**
     * The server refused the access token and a new one is stored: the caller repeats its request.
     */
    void onTokenRefreshed();

    void onGenericFailure(GenericException genericException);

    void onFailedCustom(GeneralException generalException);

    void onNoNetworkFound();
}
