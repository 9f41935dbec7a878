package com.belravan.samvardhan.exception;

/**
 * A server call failed before any answer: no connection, timeout or an unreadable response.
 */
public class GenericException extends Exception {

    public GenericException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
