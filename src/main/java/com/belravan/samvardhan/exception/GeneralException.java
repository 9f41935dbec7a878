package com.belravan.samvardhan.exception;

/**
 * The server answered with an error status; the message is the server's.
 */
public class GeneralException extends Exception {

    public GeneralException(String message) {
        super(message);
    }
}
