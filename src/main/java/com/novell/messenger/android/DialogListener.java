/*
 * Receives the positive and negative button clicks of AlertDialogFragment, together with the
 * dialog's request id.
 */
package com.novell.messenger.android;

import android.support.v4.app.DialogFragment;

public interface DialogListener {
    public void onPositiveClick(DialogFragment dialog, int requestId);

    public void onNegativeClick(DialogFragment dialog, int requestId);
}
