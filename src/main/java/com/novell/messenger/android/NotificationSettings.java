package com.novell.messenger.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels each setting as an int: 1 for true, 0 for false, -1 for null.
 */
public class NotificationSettings implements Parcelable {

    public enum ListMode {Off, All, WhiteList};

    private ListMode filter = ListMode.All;
    private Boolean alerts = true;
    private Boolean sounds = true ;
    private Boolean previews = true ;
    private Boolean vibrations = true;
    private Boolean showOnline = true;

    public NotificationSettings() {

    }

    /**
     * The read order must match the write order in writeToParcel exactly. Reordering either side
     * shifts every later field.
     */
    private NotificationSettings(Parcel in) {
        sounds = toBoolean(in.readInt());
        previews = toBoolean(in.readInt());
        alerts = toBoolean(in.readInt());
        vibrations = toBoolean(in.readInt());
        filter = toListMode(in.readInt());
        showOnline = toBoolean(in.readInt());
    }

    private static ListMode toListMode(int val) {
        // Relies on enum ordinals, so reordering ListMode changes the meaning of values already
        // parcelled.
        return (val == -1) ? null : ListMode.values()[val];
    }

    private static Boolean toBoolean(int val) {
         switch (val) {
             case 1:
                 return true;
             case 0:
                 return false;
             // Any value other than 0 or 1 reads back as null.
             default:
                 return null;
        }
    }
    public void setFilter(ListMode filter) {
        this.filter = filter;
    }
    public void setAlerts(Boolean alerts) {
        this.alerts = alerts;
    }
    public void setPreviews(Boolean previews) {
        this.previews = previews;
    }
    public void setSounds(Boolean sounds) {
        this.sounds = sounds;
    }
    public void setVibrations(Boolean vibrations) {
        this.vibrations = vibrations;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt((sounds!= null) ? (sounds ? 1 : 0) : -1);
        parcel.writeInt((previews != null) ? (previews ? 1 : 0) : -1);
        parcel.writeInt((alerts != null) ? (alerts ? 1 : 0) : -1);
        parcel.writeInt((vibrations != null) ? ((vibrations) ? 1 : 0) : -1);
        // The filter is stored as its ordinal, or -1 when it is null.
        parcel.writeInt( (filter != null ? filter.ordinal() : -1));
        parcel.writeInt((showOnline != null) ? (showOnline ? 1 : 0 ) : -1);
    }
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
