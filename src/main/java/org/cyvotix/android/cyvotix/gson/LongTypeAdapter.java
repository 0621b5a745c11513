package org.cyvotix.android.cyvotix.gson;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Reads long values that the server sends as numbers, numeric strings, "" or null; writes numbers.
 */
public class LongTypeAdapter extends NumberTypeAdapter {

    /**
     * Fractional input such as 12.5 fails either way: nextLong throws NumberFormatException, and
     * the string "12.5" becomes a JsonSyntaxException.
     */
    @Override
    protected Number readNumber(JsonReader in) throws IOException {
        return in.nextLong();
    }

    @Override
    protected Number parse(String text) {
        return Long.valueOf(text);
    }
}
