/*
 * Reads fields from one message without splitting it. The type is the number before the first '&',
 * and a value runs from after "&key=" to the next '&' or the end.
 */
package app.core;

/**
 * One message: type&key=value&key=value.
 */
public final class Packet {
    private String text;

    public Packet(String text) {
        this.text = text;
    }

    public final int getType() {
        int end = text.indexOf('&');
        return GameEngine.parseInt(end < 0 ? text : text.substring(0, end));
    }

    public final String getString(String key) {
        // The leading '&' stops a key matching the tail of a longer one; "id" does not match
        // "&gameid=13".
        String name = new StringBuffer().append('&').append(key).append('=').toString();
        int start = text.indexOf(name);
        if (start < 0) {
            return null;
        }
        start += name.length();
        int end = text.indexOf('&', start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    public final int getInt(String key) {
        return GameEngine.parseInt(getString(key));
    }
}
