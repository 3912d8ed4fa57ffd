/*
 * Stand-in for the messenger client library: a request the server (or the lost connection)
 * answered with a non-zero error code.
 */
package com.novell.messenger;

public class ProtocolException extends Exception {
    private final int errorCode;

    ProtocolException(int errorCode) {
        super(String.format("Messenger error %#x", errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
