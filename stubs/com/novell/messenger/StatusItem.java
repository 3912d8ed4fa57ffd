/*
 * Stand-in for the messenger client library: a presence preset (code, title, auto-reply). Callers
 * read the same three values under several getter names, all offered here.
 */
package com.novell.messenger;

import java.util.Objects;

public class StatusItem {
    private final int code;
    private final String text;
    private final String message;

    public StatusItem(int code, String text, String message) {
        this.code = code;
        this.text = text;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getStatusCode() {
        return code;
    }

    public int getType() {
        return code;
    }

    public int getStatus() {
        return code;
    }

    public String getText() {
        return text;
    }

    public String getStatusText() {
        return text;
    }

    public String getName() {
        return text;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StatusItem)) {
            return false;
        }
        StatusItem other = (StatusItem) o;
        return code == other.code && Objects.equals(text, other.text) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, text, message);
    }
}
