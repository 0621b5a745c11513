/*
 * Accepts macro output only when it parses, directly or after unwrapping one JSON-string layer, to
 * an object whose five required outputs are all finite numbers.
 */
package org.cyvotix.android.cyvotix.qc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Validates that the macro output is not an error and contains every required QC output. */
public final class RidesMacroResultValidator {

    private static final String[] REQUIRED_OUTPUTS = new String[]{
            "Phi2", "NPQt", "LEF", "SPAD", "Light Intensity (PAR)"
    };

    public boolean isValid(String macroOutputs) {
        try {
            JsonElement element = new JsonParser().parse(macroOutputs);
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String text = element.getAsString();
                // A string starting with "error" is rejected before any attempt to parse it as
                // JSON.
                if (text.startsWith("error")) {
                    return false;
                }
                element = new JsonParser().parse(text);
            }
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject values = element.getAsJsonObject();
            for (String output : REQUIRED_OUTPUTS) {
                if (!hasFiniteNumber(values, output)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Parse failures and any other exception count as invalid output instead of
            // propagating.
            return false;
        }
    }

    private boolean hasFiniteNumber(JsonObject values, String name) {
        try {
            if (!values.has(name) || values.get(name).isJsonNull()) {
                return false;
            }
            // Values that getAsDouble cannot convert throw and are caught below as false, and NaN
            // and infinity are rejected too.
            double number = values.get(name).getAsDouble();
            return !Double.isNaN(number) && !Double.isInfinite(number);
        } catch (Exception e) {
            return false;
        }
    }
}
