/*
 * Delivers either a result of type T or an error code with its exception.
 */
package com.novell.messenger.android.service;

public interface ServiceCallback<T>
{
	void onSuccess(T data);
	void onError(int error, Exception exception);
}
