/*
 * Carries a status code, text and auto-reply message through a Parcel so it can travel in an
 * Intent. The StatusItem constructor copies the three values in, and writeToParcel writes them as
 * an int and two strings. CREATOR rebuilds an instance through the private Parcel constructor,
 * which reads them back in that same order, and toStatusItem turns the result back into a
 * StatusItem.
 */
package com.novell.messenger.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.novell.messenger.StatusItem;

/**
 * A StatusItem that can travel in an Intent: type = code, title = text, autoReply = message.
 */
public class CustomStatus implements Parcelable {

    private final int type;
    private final String title;
    private final String autoReply;

    public CustomStatus(int type, String title, String autoReply) {
        this.type = type;
        this.title = title;
        this.autoReply = autoReply;
    }

    public CustomStatus(StatusItem item) {
        this(item.getCode(), item.getText(), item.getMessage());
    }

    /**
     * Must read in the exact order writeToParcel writes, the int first and then the two strings;
     * changing only one side would shift every field.
     */
    private CustomStatus(Parcel in) {
        this(in.readInt(), in.readString(), in.readString());
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getAutoReply() {
        return autoReply;
    }

    public static StatusItem toStatusItem(CustomStatus status) {
        return new StatusItem(status.getType(), status.getTitle(), status.getAutoReply());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(autoReply);
    }

    public static final Parcelable.Creator<CustomStatus> CREATOR = new Parcelable.Creator<CustomStatus>() {
        @Override
        public CustomStatus createFromParcel(Parcel in) {
            return new CustomStatus(in);
        }

        @Override
        public CustomStatus[] newArray(int size) {
            return new CustomStatus[size];
        }
    };
}
