/*
 * Single-method callback signalling that some operation has completed.
 */
package com.novell.messenger.android;

public interface Refreshable
{
    public void onComplete();

}
