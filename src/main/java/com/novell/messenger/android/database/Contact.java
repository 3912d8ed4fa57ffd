/*
 * Represents one contact: distinguished name, display name, numeric presence code, status text and
 * row id, built from a cursor, a parcel or setters. The presence code drives the isOffline,
 * isOnline and isIdle checks as well as the text shown. getDisplayStatus tries getStatusLine first
 * and falls back to presenceLabel when that is empty. equals and hashCode depend on the id alone,
 * and the parcel write order and read order must stay in step.
 */
package com.novell.messenger.android.database;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.novell.messenger.android.R;

public class Contact implements Parcelable {

	private String distinguishedName;
	private String displayName;
	private int presence;
	private String statusText = "";
	private long id = -1;

	public Contact() {
		distinguishedName = "";
		displayName = "";
		presence = 0;
		statusText = "";
	}

	/**
	 * Reads contacts_id when the cursor has that column and otherwise falls back to _id; status
	 * text is not read here and stays empty.
	 */
	public Contact(Cursor contactDetailsCursor) {

		int idIndex = contactDetailsCursor.getColumnIndex("contacts_id");
		if (idIndex == -1) {

			//Our contacts cursor does not have the contacts_id column, check for the `_id` column
			idIndex = contactDetailsCursor.getColumnIndex("_id");
		}
		id = contactDetailsCursor.getInt(idIndex);
		distinguishedName = contactDetailsCursor
				.getString(contactDetailsCursor.getColumnIndex("dn"));
		displayName = contactDetailsCursor.getString(contactDetailsCursor
				.getColumnIndex("display_name"));
        presence = contactDetailsCursor.getInt(contactDetailsCursor
                .getColumnIndex("presence"));
	}

	public String getDistinguishedName() {
		return distinguishedName;

	}

	/**
	 * Idle contacts always show the idle string and offline ones an empty line, so their own
	 * status text is hidden; only the other presence codes expose statusText.
	 */
	public String getStatusLine(Resources res) {
		String status;

		if (isIdle())
			status = res.getString(R.string.idle);
		else if (isOffline())
			status = "";
		else
			status = statusText;

		return status;
	}

	public void setPresence(int presence) {
		this.presence = presence;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDistinguishedName(String distinguishedname) {
		this.distinguishedName = distinguishedname;

	}

	public String getDisplayName() {
		return displayName;

	}

	/**
	 * Returns the status line of this user. If there's no status line,
	 * the label of the presence is returned instead.
	 */
	public String getDisplayStatus(Resources res) {

		String status = getStatusLine(res);

		if (TextUtils.isEmpty(status)) {
			status = presenceLabel(res);
		}

		return status;
	}

	public void setDisplayName(String displayname) {
		this.displayName = displayname;

	}

	public int getPresence() {
		return presence;

	}

	public void setStatusText(String statustext) {
		this.statusText = statustext;

	}

	public String getStatusText() {
		return statusText;

	}

	@Override
	public int describeContents() {
		return 0;

	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// Two contacts with the same id are equal whatever their names or presence, so contacts
		// that still hold the default id -1 all compare equal.
		return o instanceof Contact && ((Contact) o).getId() == getId();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by xoring its high and low halves; for id 5 the high
		// half is 0, so the hash is 5.
		return (int) (getId() ^ (getId() >>> 32));
	}

	public boolean isOffline() {
		// Codes 0, 1 and 6 count as offline; codes 3 and 4 are neither offline, online nor idle.
		return presence == 1 || presence == 0 || presence == 6;
	}

	public boolean isOnline() {
		return presence == 2;
	}

	public boolean isIdle() {
		return presence == 5;
	}

	@Override
	public String toString() {
		return "id:" + id + ", " + displayName + ", " + distinguishedName + ", " + presence + ", " + statusText;
	}

	/**
	 * Must read in exactly the order writeToParcel writes: dn, display name, presence, status
	 * text, id.
	 */
	private Contact(Parcel src) {

		distinguishedName = src.readString();
		displayName = src.readString();
		presence = src.readInt();
		statusText = src.readString();
		id = src.readLong();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(distinguishedName);
		dest.writeString(displayName);
		dest.writeInt(presence);
		dest.writeString(statusText);
		dest.writeLong(id);

	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);

		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];

		}
	};

	private String presenceLabel ( Resources res ) {

		final String label;

		// Any code outside 2 to 5, such as 0 or 6, gets the offline label, which agrees with
		// isOffline.
		switch ( presence )
		{
			case 1:
				label = res.getString(R.string.offline);
				break;
			case 2:
				label = res.getString(R.string.online);
				break;
			case 3:
				label = res.getString(R.string.busy);
				break;
			case 4:
				label = res.getString(R.string.away);
				break;
			case 5:
				label = res.getString(R.string.idle);
				break;
			default:
				label = res.getString(R.string.offline);
		}

		return label;
	}

}
