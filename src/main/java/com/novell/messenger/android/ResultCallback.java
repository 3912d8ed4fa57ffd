/*
 * Abstract callback that reports either a successful value of type T or an error code with its
 * throwable, and holds the RetainedFragment it was created for.
 */
package com.novell.messenger.android;

public abstract class ResultCallback<T> {

    private RetainedFragment fragment;

    public ResultCallback(RetainedFragment fragment) {
        this.fragment = fragment;
    }
    
    public RetainedFragment getFragment() {
        return fragment;
    }
    
    public abstract void onSuccess(T value);
    public abstract void onError(int what, Throwable e);
}
