package org.cyvotix.android.cyvotix.gson;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Reads double values that the server sends as numbers, numeric strings, "" or null; writes numbers.
 */
public class DoubleTypeAdapter extends NumberTypeAdapter {

    @Override
    protected Number readNumber(JsonReader in) throws IOException {
        return in.nextDouble();
    }

    /**
     * Double.valueOf also accepts forms such as "1e3" or "NaN"; text it rejects becomes a
     * JsonSyntaxException in NumberTypeAdapter.read.
     */
    @Override
    protected Number parse(String text) {
        return Double.valueOf(text);
    }
}
