/*
 * Extracts trace data for display. alternatingChannel splits an interleaved raw array into one of
 * two channels. macroTraces parses macro output text and returns the four labeled traces only when
 * each one is present, non-empty and finite. displayLabel gives the PAM raw trace a readable name
 * and passes other labels through.
 */
package org.cyvotix.android.cyvotix.qc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/** Formatting helpers for the cached RIDES macro and full raw-trace evidence. */
public final class RidesFieldTraceFormatter {

    /**
     * These are both the required keys for macroTraces and the key order of the map it returns.
     */
    public static final String[] MACRO_TRACE_LABELS = new String[]{
            "data_raw_PAM", "P700_DIRK_averaged_trace", "PSI_data_absorbance", "ECS_averaged_trace"
    };

    private RidesFieldTraceFormatter() {
    }

    public static JsonArray alternatingChannel(JsonArray raw, int leaf) {
        if (raw == null || (leaf != 0 && leaf != 1)) {
            throw new IllegalArgumentException("PAM channel must be 0 or 1");
        }
        JsonArray trace = new JsonArray();
        // Takes every second element starting at the channel index, so [a, b, c, d, e] gives a, c,
        // e for 0 and b, d for 1.
        for (int i = leaf; i < raw.size(); i += 2) {
            trace.add(raw.get(i));
        }
        return trace;
    }

    public static Map<String, JsonArray> macroTraces(String responseData) {
        try {
            JsonElement element = new JsonParser().parse(responseData);
            // Output that arrives as a JSON string holding JSON text is parsed a second time, but
            // only one level is unwrapped.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                element = new JsonParser().parse(element.getAsString());
            }
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject values = element.getAsJsonObject();
            Map<String, JsonArray> traces = new LinkedHashMap<>();
            for (String label : MACRO_TRACE_LABELS) {
                // A missing, non-array, empty or non-finite trace makes the whole result null, so
                // callers never get a partial set.
                if (!values.has(label) || !values.get(label).isJsonArray()) {
                    return null;
                }
                JsonArray trace = values.getAsJsonArray(label);
                if (trace.size() == 0 || !finite(trace)) {
                    return null;
                }
                // Deep copies keep the returned arrays separate from the parsed object.
                traces.put(label, trace.deepCopy());
            }
            return traces;
        } catch (Exception e) {
            return null;
        }
    }

    public static String displayLabel(String rawLabel) {
        return "data_raw_PAM".equals(rawLabel) ? "PAM fluorescence" : rawLabel;
    }

    private static boolean finite(JsonArray values) {
        try {
            for (JsonElement value : values) {
                double number = value.getAsDouble();
                if (Double.isNaN(number) || Double.isInfinite(number)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
