/*
 * Mutable record that Emoticon.matchAt fills with the emoticon found and its start and
 * one-past-end indices; a new instance keeps a null emoticon, which findAll reads as no match.
 */
package com.novell.messenger.android;

/**
 * Structure for holding Emoticon instances and their positions
 * in a chat message.
 */
public class EmoticonMatch {

	/**
	 * Exclusive end index, and -1 until it is set.
	 */
	private int end = -1;
	private Emoticon emoticon = null;
	private int start = -1;
	private int length = 0;

	public int getEnd() {
	
		return end;
	}

	public void setEnd(int end) {
	
		this.end = end;
	}

	public void setEmoticon(Emoticon emoticon) {
	
		this.emoticon = emoticon;
	}

	public Emoticon getEmoticon() {
	
		return emoticon;
	}

	public void setLength(int length) {
	
		this.length = length;
	}

	public int getStart() {
	
		return start;
	}

	public void setStart(int start) {
	
		this.start = start;
	}
	
}
