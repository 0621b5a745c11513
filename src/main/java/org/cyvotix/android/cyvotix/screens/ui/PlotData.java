package org.cyvotix.android.cyvotix.screens.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a JSON array of raw values into plot data; entries that are not numbers are skipped.
 */
final class PlotData {

    private PlotData() {
    }

    /**
     * Only JSON numbers count: null, booleans and numeric strings such as "3" are dropped. Order
     * is kept, and an empty array gives an empty list.
     */
    static List<Double> fromJson(JsonArray values) {
        List<Double> data = new ArrayList<>();
        for (JsonElement value : values) {
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                data.add(value.getAsDouble());
            }
        }
        return data;
    }
}
