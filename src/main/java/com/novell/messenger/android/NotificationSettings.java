/*
 * Holds display, sound and sharing options for notifications and lets them cross process or
 * component boundaries as an Android Parcel. writeToParcel writes six ints in a fixed order: each
 * Boolean becomes 1, 0 or -1 for null, and the list mode becomes its ordinal or -1. The private
 * Parcel constructor reads them back in exactly that order through toBoolean and toListMode, and
 * CREATOR routes createFromParcel to that constructor. Changing the order on one side without the
 * other would put values into the wrong fields.
 */
package com.novell.messenger.android;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationSettings implements Parcelable {

    /**
     * The parcel form stores the ordinal (Off 0, All 1, WhiteList 2), so reordering or inserting
     * constants changes what previously written values decode to.
     */
    public enum ListMode {Off, All, WhiteList};

    private ListMode openInMode = ListMode.All;
    private Boolean allowCutCopy = true;
    private Boolean sounds = true ;
    private Boolean previews = true ;
    private Boolean allowScreenCapture = true;
    private Boolean showOnline = true;

    public NotificationSettings() {

    }

    private NotificationSettings(Parcel in) {
        sounds = toBoolean(in.readInt());
        previews = toBoolean(in.readInt());
        allowCutCopy = toBoolean(in.readInt());
        allowScreenCapture = toBoolean(in.readInt());
        openInMode = toListMode(in.readInt());
        showOnline = toBoolean(in.readInt());
    }

    private static ListMode toListMode(int val) {
        // -1 comes back as null and any other value indexes values(), so 2 yields WhiteList; a
        // value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return (val == -1) ? null : ListMode.values()[val];
    }

    /**
     * The inverse of the tri-state encoding: 1 gives true, 0 gives false, and -1 or any other
     * value gives null.
     */
    private static Boolean toBoolean(int val) {
         switch (val) {
             case 1:
                 return true;
             case 0:
                 return false;
             default:
                 return null;
        }
    }
    public void setOpenInMode(ListMode openInMode) {
        this.openInMode = openInMode;
    }
    public void setAllowCutCopy(Boolean allowCutCopy) {
        this.allowCutCopy = allowCutCopy;
    }
    public void setPreviews(Boolean previews) {
        this.previews = previews;
    }
    public void setSounds(Boolean sounds) {
        this.sounds = sounds;
    }
    public void setAllowScreenCapture(Boolean allowScreenCapture) {
        this.allowScreenCapture = allowScreenCapture;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null field is written as -1 so that it reads back as null rather than false; for
        // example, previews set to false writes 0.
        parcel.writeInt((sounds!= null) ? (sounds ? 1 : 0) : -1);
        parcel.writeInt((previews != null) ? (previews ? 1 : 0) : -1);
        parcel.writeInt((allowCutCopy != null) ? (allowCutCopy ? 1 : 0) : -1);
        parcel.writeInt((allowScreenCapture != null) ? ((allowScreenCapture) ? 1 : 0) : -1);
        // The open-in mode is stored as its ordinal, or -1 when it is null.
        parcel.writeInt( (openInMode != null ? openInMode.ordinal() : -1));
        parcel.writeInt((showOnline != null) ? (showOnline ? 1 : 0 ) : -1);
    }
    /**
     * Android calls createFromParcel, which passes through readSettings to the private
     * constructor, and newArray, which passes through createArray.
     */
    public static final Creator<NotificationSettings> CREATOR
            = new Creator<NotificationSettings>() {
        public NotificationSettings readSettings(Parcel in) {
            return new NotificationSettings(in);
        }

        public NotificationSettings[] createArray(int size) {
            return new NotificationSettings[size];
        }

        @Override
        public NotificationSettings createFromParcel(Parcel in) {
            return readSettings(in);
        }

        @Override
        public NotificationSettings[] newArray(int size) {
            return createArray(size);
        }
    };
}
