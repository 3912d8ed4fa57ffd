package com.novell.messenger.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.BaseActivity;
import com.novell.messenger.android.LoginActivity;
import com.novell.messenger.android.MessengerMain;
import com.novell.messenger.android.R;
import com.novell.messenger.android.ResultCallback;
import com.novell.messenger.android.RetainedFragment;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.service.NMService;

/**
 * Static helpers shared by the screens: contact and group rows, presence icons, the login screen
 * and a few small text checks.
 */
public final class AvatarHelper {

    private AvatarHelper() {
    }

    /**
     * Shows the contact's name, its status line (when statusView is given) and its presence icon.
     */
    public static void bindContact(Context context, ImageView presenceView, TextView nameView,
            TextView statusView, Contact contact) {
        nameView.setText(contact.getDisplayName());
        if (statusView != null) {
            statusView.setText(contact.getDisplayStatus(context.getResources()));
        }
        presenceView.setImageDrawable(getPresenceDrawable(context, contact.getPresence()));
    }

    /**
     * Shows the title of a group conversation.
     */
    public static void setGroupTitle(Context context, TextView nameView, String title) {
        nameView.setText(title);
    }

    /**
     * An active group gets the group icon, a closed one the closed group icon.
     */
    public static void setGroupIcon(Context context, ImageView iconView, boolean active) {
        iconView.setImageResource(active ? R.drawable.group : R.drawable.group_closed);
    }

    /**
     * 2 online, 3 busy, 4 away; every other presence shows as offline.
     */
    public static Drawable getPresenceDrawable(Context context, int presence) {
        int resId;
        switch (presence) {
            case 2:
                resId = R.drawable.online;
                break;
            case 3:
                resId = R.drawable.busy;
                break;
            case 4:
                resId = R.drawable.away;
                break;
            default:
                resId = R.drawable.offline;
                break;
        }
        return getResourceIcon(context, resId);
    }

    public static Drawable getResourceIcon(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }

    /**
     * Shows the message as the error of the field, and focuses it so the error pops up.
     */
    public static void showErrorAt(Context context, TextView anchor, String message) {
        anchor.requestFocus();
        anchor.setError(message);
    }

    /**
     * The field's text, "" when it has none.
     */
    public static String getText(EditText field) {
        Editable text = field.getText();
        return text == null ? "" : text.toString();
    }

    /**
     * Same code and same text; the auto-reply message is not compared.
     */
    public static boolean matches(StatusItem first, StatusItem second) {
        return first.getCode() == second.getCode() && TextUtils.equals(first.getText(), second.getText());
    }

    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /**
     * Request code 0, so the login screen's back-press result (3) comes back to
     * closeWithoutLogin.
     */
    public static void launchLogin(BaseActivity activity, Bundle extras) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Called when the login screen was left with back: the screen that needed the login closes.
     */
    public static void closeWithoutLogin(BaseActivity activity) {
        activity.finish();
    }

    /**
     * Joins the conference and opens its conversation once joined.
     */
    public static void acceptInvitation(BaseActivity activity, String guid) {
        activity.getService().joinConversation(guid, new JoinCallback(activity.getCallbackFragment()));
    }

    /**
     * A session taken over by another login sends the user back to the login screen, which reads
     * the "bumped" extra.
     */
    public static void handleDisconnect(BaseActivity activity, Bundle extras) {
        if (extras.getBoolean("bumped", false)) {
            launchLogin(activity, extras);
        }
    }

    /**
     * The certificate dialog belongs to the login screen.
     */
    public static void handleUntrustedCertificate(FragmentActivity activity) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 0);
    }

    /**
     * The preferences screen has no bound service, so the logout goes through command 1.
     */
    public static void signOut(Activity activity) {
        Intent intent = new Intent(activity, NMService.class);
        intent.putExtra("command", 1);
        activity.startService(intent);
    }

    /**
     * Static, so it holds no activity; the activity is looked up when the result arrives.
     */
    private static class JoinCallback extends ResultCallback<Conversation> {

        public JoinCallback(RetainedFragment callbackFragment) {
            super(callbackFragment);
        }

        @Override
        public void onSuccess(Conversation conversation) {
            BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity != null && activity.isResumable()) {
                MessengerMain.openConversation(activity, conversation.getId(), null);
            }
        }

        @Override
        public void onError(int error, Throwable throwable) {
            Log.e("AvatarHelper", "Failed to join conversation, error " + error);
        }
    }
}
