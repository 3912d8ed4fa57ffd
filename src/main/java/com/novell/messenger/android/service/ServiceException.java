/*
 * A checked exception that carries an integer error code and an optional cause; the one-argument
 * constructor passes a null cause.
 */
package com.novell.messenger.android.service;

public class ServiceException extends Exception {
	int errorCode;

	public ServiceException(int errorCode) {
		this(errorCode, null);
	}
	public ServiceException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }
}
