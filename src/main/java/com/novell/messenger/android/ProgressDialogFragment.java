/*
 * Creates a non-cancelable ProgressDialog from title, icon and message arguments, with a cancel
 * button that reports to the host activity, which has to implement DialogListener.
 */
package com.novell.messenger.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Wraps ProgressDialog in a DialogFragment
 *
 */
public class ProgressDialogFragment extends DialogFragment 
{
    public static ProgressDialogFragment newInstance(int icon, int title, String message)
    {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("icon", icon);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        // Absent keys read as -1, and a value of -1 or lower skips setTitle or setIcon.
        int title = args.getInt("title", -1);
        String message = args.getString("message");
        int icon = args.getInt("icon", -1);
        
        ProgressDialog dialog = new ProgressDialog(getActivity());
        if (title > -1)
            dialog.setTitle(title);
        if (icon > -1)
            dialog.setIcon(icon);
         
        // Cast in onCreateDialog, so a host that does not implement DialogListener fails here with
        // ClassCastException.
        final DialogListener listener = (DialogListener) getActivity();

        dialog.setMessage(message);
        // Back-button and outside-touch cancellation are both turned off, leaving the cancel
        // button as the user's way out.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
                getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                public void onClick(DialogInterface dialog, int which)
                {
                        // Passes this fragment and the fixed code 5 to the listener.
                        listener.onNegativeClick(ProgressDialogFragment.this, 5);
                }
                });
        
        return dialog;
        }
}
