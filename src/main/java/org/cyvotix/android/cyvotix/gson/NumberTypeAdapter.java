/*
 * Gson adapter that returns null for a JSON null or a blank string, reads a number token directly,
 * and parses a numeric string. Subclasses choose the numeric type by overriding readNumber and
 * parse; the base class uses nextInt and Integer.valueOf, so the same null and string rules hold
 * for every type.
 */
package org.cyvotix.android.cyvotix.gson;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads int values that the server sends as numbers, numeric strings, "" or null; writes numbers.
 */
public class NumberTypeAdapter extends TypeAdapter<Number> {

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }

    @Override
    public Number read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (in.peek() != JsonToken.STRING) {
            return readNumber(in);
        }
        // Surrounding spaces are trimmed first, so " 42 " reads as 42 and "   " counts as blank.
        String text = in.nextString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Text that does not parse, such as "4.5" for an int, is rethrown as Gson's
        // JsonSyntaxException.
        try {
            return parse(text);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    protected Number readNumber(JsonReader in) throws IOException {
        return in.nextInt();
    }

    protected Number parse(String text) {
        return Integer.valueOf(text);
    }
}
