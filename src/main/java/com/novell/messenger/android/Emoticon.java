/*
 * Lists the emoticons with their picker button id, a short text form and a form with a nose, and
 * finds them in message text. findAll asks findLastMarker for the rightmost marker character, has
 * matchAt fill an EmoticonMatch at that index, then cuts the body just before the marker and
 * repeats, so matches are added right to left. fromButtonId and getDrawableRes turn a button id
 * into its constant or image, falling back to SMILE when the id is not one of the twelve buttons.
 */
package com.novell.messenger.android;

import java.util.List;

/**
 * Enumeration of emoticons we handle and their ID, image and plain-text
 * equivalent.
 */
public enum Emoticon {

	/**
	 * Each constant takes its button id, a short form and a form with a nose, and both forms begin
	 * with a space. matchAt also accepts them without that space. CRYING's two forms are the same
	 * string.
	 */
	SMILE(R.id.smileButton, " :)", " :-)"),

	BIG_SMILE(R.id.bigsmileButton, " :D", " :-D"),

	FROWN(R.id.frownButton, " :(", " :-("),

	ANGRY(R.id.angryButton, " :@", " :-@"),

	WINK(R.id.winkButton, " ;)", " ;-)"),

	CRYING(R.id.cryingButton, " :'(", " :'("),

	EMBARRASSED(R.id.embarrassedButton, " :[", " :-["),

	INNOCENT(R.id.innocentButton, " O:)", " O:-)"),

	LIPS_ARE_SEALED(R.id.lipsaresealedButton, " :X", " :-X"),

	SURPRISED(R.id.surprisedButton, " :O", " :-O"),

	UNDECIDED(R.id.undecidedButton, " :/", " :-/"),

	FOOT_IN_MOUTH(R.id.footinmouthButton, " :!", " :-!");

	/**
	 * The button id identifies the constant in fromButtonId and also picks its image in
	 * getDrawableRes.
	 */
	private int buttonId = -1;
	private String text = "";
	private String altText = "";

	private Emoticon(int buttonId, String text, String altText) {
		this.buttonId = buttonId;
		this.text = text;
		this.altText = altText;
	}

	/**
	 * Returns the index of the last ':' or ';', or of an uppercase 'O' that sits right before the
	 * last ':', or -1 when there is none. Example "hi O:)": 'O' is at 3 and ':' at 4, so 3 is
	 * returned. In "NO :)" the 'O' at 1 is not followed by the colon at 3, so 3 is returned.
	 */
	public static int findLastMarker(String body) {
		int lastIndex = -1;

		int lastColonIndex = body.lastIndexOf(':');
		int lastSemicolonIndex = body.lastIndexOf(';');
		int lastCoIndex = body.lastIndexOf('O');

		if (lastCoIndex > lastSemicolonIndex) {
			if ((lastCoIndex + 1) == lastColonIndex) {
				lastIndex = lastCoIndex;
			} else {
				lastIndex = Math.max(lastColonIndex, lastSemicolonIndex);
			}
		} else if (lastSemicolonIndex > lastColonIndex) {
			lastIndex = lastSemicolonIndex;
		} else {
			lastIndex = lastColonIndex;
		}

		return lastIndex;
	}

	/**
	 * An id outside the twelve buttons falls through the switch and yields SMILE.
	 */
	public static Emoticon fromButtonId(int buttonId) {
		Emoticon value = Emoticon.SMILE;
		switch (buttonId) {
		case R.id.smileButton:
			value = Emoticon.SMILE;
			break;
		case R.id.bigsmileButton:
			value = Emoticon.BIG_SMILE;
			break;
		case R.id.frownButton:
			value = Emoticon.FROWN;
			break;
		case R.id.angryButton:
			value = Emoticon.ANGRY;
			break;
		case R.id.winkButton:
			value = Emoticon.WINK;
			break;
		case R.id.cryingButton:
			value = Emoticon.CRYING;
			break;
		case R.id.embarrassedButton:
			value = Emoticon.EMBARRASSED;
			break;
		case R.id.innocentButton:
			value = Emoticon.INNOCENT;
			break;
		case R.id.lipsaresealedButton:
			value = Emoticon.LIPS_ARE_SEALED;
			break;
		case R.id.surprisedButton:
			value = Emoticon.SURPRISED;
			break;
		case R.id.undecidedButton:
			value = Emoticon.UNDECIDED;
			break;
		case R.id.footinmouthButton:
			value = Emoticon.FOOT_IN_MOUTH;
			break;
		}
		return value;
	}

	/**
	 * startIndex is the marker position from findLastMarker. Every short form is tried on every
	 * constant before any nose form, so the first constant in declaration order that matches wins.
	 * A negative offset makes regionMatches return false rather than throw, so a marker at index 0
	 * or 1 is safe. In every branch, end is one past the emoticon's last character. With no match,
	 * null is returned and matchObj keeps a null emoticon.
	 */
	public static Emoticon matchAt(String body, int startIndex,
			EmoticonMatch matchObj) {
		// Try the plain text forms first
		for (Emoticon value : values()) {
			String chunk = value.getText();
			int len = chunk.length();

			// This branch matches the full form, including its leading space, so start points at
			// that space. Example: in "ok :)" the marker is at 3 and " :)" matches from 2, giving
			// start 2 and end 5.
			if (body.regionMatches(startIndex - 1, chunk, 0, len)) {
				matchObj.setStart(startIndex - 1);
				matchObj.setLength(len);
				matchObj.setEmoticon(value);
				matchObj.setEnd(matchObj.getStart() + len);
				return value;
			} else if (body.regionMatches(startIndex, chunk, 1, len - 1)) {
				// UNDECIDED followed by a slash is most likely a web address
				// (e.g. http://)
				if (value == Emoticon.UNDECIDED
						&& (body.length() > startIndex + 2)
						&& (body.charAt(startIndex + 2) == '/')) {
					continue;
				}

				matchObj.setStart(startIndex);
				matchObj.setLength(len);
				matchObj.setEmoticon(value);
				matchObj.setEnd(startIndex + len - 1);
				return value;
			} else if (((value == Emoticon.SURPRISED)
					&& (body.regionMatches(startIndex - 2, chunk, 0, len) || body
							.regionMatches(startIndex - 1, chunk, 1, len - 1)))) {
				matchObj.setStart(startIndex - 2);
				matchObj.setLength(len);
				matchObj.setEmoticon(value);
				matchObj.setEnd(matchObj.getStart() + len);
				return value;
			}

		}

		// Then try the alternative text forms.
		for (Emoticon value : values()) {
			String chunk = value.getAltText();
			int len = chunk.length();

			// This branch checks from the space, like the short-form branch, but start is set to
			// the colon after it.
			if (body.regionMatches(startIndex - 1, chunk, 0, len)) {
				matchObj.setStart(startIndex);
				matchObj.setLength(len);
				matchObj.setEmoticon(value);
				matchObj.setEnd(startIndex + len - 1);
				return value;
			} else if (body.regionMatches(startIndex, chunk, 1, len - 1)) {
				matchObj.setStart(startIndex);
				matchObj.setLength(len);
				matchObj.setEmoticon(value);
				matchObj.setEnd(startIndex + len - 1);
				return value;
			} else if (((value == Emoticon.SURPRISED)
					&& (body.regionMatches(startIndex - 3, chunk, 0, len) || body
							.regionMatches(startIndex - 2, chunk, 1, len - 1)))) {
				matchObj.setStart(startIndex - 2);
				matchObj.setLength(len);
				matchObj.setEmoticon(value);
				matchObj.setEnd(matchObj.getStart() + len - 1);
				return value;
			}
		}

		return null;
	}

	/**
	 * Appends to matches and does not clear it. Each pass drops the marker and everything after
	 * it, so the body gets shorter every time and the loop ends. Because only the tail is removed,
	 * each stored index still points into the original body. A marker with no emoticon there is
	 * dropped.
	 */
	public static void findAll(String body, List<EmoticonMatch> matches) {
		boolean done = false;
		while (!done) {
			int lastMarkerIndex = Emoticon.findLastMarker(body);
			if (lastMarkerIndex >= 0) {
				EmoticonMatch match = new EmoticonMatch();
				matchAt(body, lastMarkerIndex, match);
				if (match.getEmoticon() != null) {
					matches.add(match);
				}
				body = body.substring(0, lastMarkerIndex);
			} else {
				done = true;
			}
		}
	}

	/**
	 * Returns the emoticon string which is used in the message and will later
	 * be replaced with the particular emoticon image.
	 * 
	 * @return emoticon string
	 */
	public String getText() {
		return text;
	}

	/**
	 * Form with a nose, such as " :-)", tried by matchAt only after every short form has failed.
	 */
	public String getAltText() {
		return altText;
	}

	/**
	 * Returns the drawable resource of the emoticon image.
	 * 
	 * @return emoticon drawable resource id
	 */
	public int getDrawableRes() {
		// Chooses the image by the constant's button id; an id outside the switch leaves the smile
		// image.
		int drawable = R.drawable.smile;
		switch (this.buttonId) {
		case R.id.smileButton:
			drawable = R.drawable.smile;
			break;
		case R.id.bigsmileButton:
			drawable = R.drawable.bigsmile;
			break;
		case R.id.frownButton:
			drawable = R.drawable.frown;
			break;
		case R.id.angryButton:
			drawable = R.drawable.angry;
			break;
		case R.id.winkButton:
			drawable = R.drawable.wink;
			break;
		case R.id.cryingButton:
			drawable = R.drawable.crying;
			break;
		case R.id.embarrassedButton:
			drawable = R.drawable.embarrassed;
			break;
		case R.id.innocentButton:
			drawable = R.drawable.innocent;
			break;
		case R.id.lipsaresealedButton:
			drawable = R.drawable.lipsaresealed;
			break;
		case R.id.surprisedButton:
			drawable = R.drawable.surprised;
			break;
		case R.id.undecidedButton:
			drawable = R.drawable.undecided;
			break;
		case R.id.footinmouthButton:
			drawable = R.drawable.footinmouth;
			break;
		}

		return drawable;
	}

}
