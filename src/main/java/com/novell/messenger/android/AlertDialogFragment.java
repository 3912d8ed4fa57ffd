/*
 * Builds an alert dialog from arguments stored by newInstance and sends its button clicks to a
 * DialogListener. newInstance packs the requesting fragment's id or tag, the request id and the
 * resource ids into the fragment arguments. onCreateDialog reads them back, finds the listener and
 * builds the dialog. The request id is passed back with each click so one listener can tell its
 * dialogs apart.
 */
package com.novell.messenger.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Resolved in onCreateDialog, so the click callbacks only work on a dialog that method has
     * built.
     */
    DialogListener listener;

    public static AlertDialogFragment newInstance(int requestorFragId, int requestId, int icon, int title, String message, int btnPosRsrc, int btnNegRsrc) {
        // Passes an empty tag, which makes onCreateDialog look the requester up by id instead.
        return newInstance(requestorFragId, "", requestId, icon, title, message, btnPosRsrc, btnNegRsrc);
    }

    public static AlertDialogFragment newInstance(int requestorFragId, String requestorFragTag, int requestId, int icon, int title, String message, int btnPosRsrc, int btnNegRsrc) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("frag_id", requestorFragId);
        args.putString("frag_tag", requestorFragTag);
        args.putInt("title", title);
        args.putInt("dialog_id", requestId);
        args.putInt("icon", icon);
        args.putString("message", message);
        args.putInt("positive_button", btnPosRsrc);
        args.putInt("negative_button", btnNegRsrc);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        int requestorId = args.getInt("frag_id");
        int title = args.getInt("title");
        final int requestCode = args.getInt("dialog_id");
        String msg = args.getString("message");
        int positiveButtonResource = args.getInt("positive_button");
        int negativeButtonResource = args.getInt("negative_button");
        int icon = args.getInt("icon");
        String requestorTag = args.getString("frag_tag");


        Fragment fragment = null;
        // A non-empty tag takes precedence over the id. If neither finds a fragment, the hosting
        // activity is cast to DialogListener, so it must implement the interface.
        if (!TextUtils.isEmpty(requestorTag))
            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(requestorTag);
        else
            fragment = getActivity().getSupportFragmentManager().findFragmentById(requestorId);
        if (fragment != null)
            listener = (DialogListener) fragment;
        else
            listener = (DialogListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setPositiveButton(positiveButtonResource, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onPositiveClick(AlertDialogFragment.this, requestCode);
                    }
                });
        // A resource id of 0 or less leaves out the negative button, title or icon, so callers
        // pass 0 to omit them; the positive button is always added.
        if (negativeButtonResource > 0) {
            builder.setNegativeButton(negativeButtonResource, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    listener.onNegativeClick(AlertDialogFragment.this, requestCode);
                }
            });
        }
        if (title > 0)
            builder.setTitle(title);
        if (icon > 0)
            builder.setIcon(icon);
        return builder.create();
    }
}
