package com.novell.messenger.android;

/**
 * Receives the view id of the emoticon button picked in EmoticonPopup.
 */
public interface EmoticonSelectListener {
	void onEmoticonSelected(int buttonId);
}
