/*
 * Shows a titled list of message actions and reports the choice back to the hosting activity,
 * using one list for sent messages and another for received ones. newInstance packs the message
 * and codes into the fragment arguments, and onCreateDialog reads them back. A click writes an
 * action key into that same arguments bundle and then calls the host's onPositiveClick, so the
 * host can read the key from the dialog it is given.
 */
package com.novell.messenger.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Displays Message Options menu for a selected message on a Conversation View.
 * 
 */
public class MessageOptionsDialog extends DialogFragment {

    /**
     * The possible actions from the MessageOptionsDialog.
     */
    public enum MessageAction {
        CopyText(0, R.string.copy_text), Resend(1, R.string.resend), Delete(2, R.string.delete);

        int actionCode;

        MessageAction(int actionCode, int actionTextResourceId) {
            this.actionCode = actionCode;
        }

        /**
         * Maps a list position to an action key, with a different order per list. For sent
         * messages, 0, 1 and 2 give resend, copy and delete; for received ones, 0 and 1 give copy
         * and delete. Any other position returns an empty string.
         */
        public static String getActionKey(
                int actionNumber, boolean isSent) {
            String messageActionKey = "";
            if (isSent) {
                if (actionNumber == 0) {
                    messageActionKey = "message_action_resend";
                } else if (actionNumber == 1) {
                    messageActionKey = "message_action_copy";
                } else if (actionNumber == 2) {
                    messageActionKey = "message_action_delete";
                }
            } else if (actionNumber == 0) {
                messageActionKey = "message_action_copy";
            } else if (actionNumber == 1) {
                messageActionKey = "message_action_delete";
            }
            return messageActionKey;
        }

    }

    private DialogListener host;

    /**
     * isSent is stored under "message_options" and conversationId under "conversationId".
     * onCreateDialog reads isSent back by that key.
     */
    public static MessageOptionsDialog newInstance(int requestCode, int dialogCode,
            int conversationId, com.novell.messenger.android.database.Message message,
            boolean isSent) {
        MessageOptionsDialog fragment = new MessageOptionsDialog();
        final Bundle args = new Bundle();
        args.putParcelable("message_obj", message);
        args.putInt("dialog_id", dialogCode);
        args.putInt("conversationId", conversationId);
        args.putBoolean("message_options", isSent);
        args.putInt("frag_id", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle argument = getArguments();

        final int dialogCode = argument.getInt("dialog_id");
        final boolean isSent = argument.getBoolean("message_options");
        // The hosting activity must implement DialogListener, otherwise this cast throws
        // ClassCastException.
        host = (DialogListener) getActivity();

        // isSent picks which string array supplies the rows, and getActionKey reads the click
        // position using the same flag.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setItems(isSent ? R.array.messageOptionsForSelf
                        : R.array.messageOptionsForOthers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String actionString = MessageAction.getActionKey(which,
                                isSent);
                        // Written into the arguments rather than a new bundle, so that the host,
                        // given this fragment, finds the key under "message_action".
                        argument.putString("message_action", actionString);
                        host.onPositiveClick(MessageOptionsDialog.this, dialogCode);
                    }
                });
        builder.setTitle(R.string.message_options);
        return builder.create();
    }
}
