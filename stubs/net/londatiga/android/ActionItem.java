// Stand-in for the QuickAction popup library (net.londatiga.android): one titled, iconed item of a
// QuickAction popup. Only the members the app calls.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
