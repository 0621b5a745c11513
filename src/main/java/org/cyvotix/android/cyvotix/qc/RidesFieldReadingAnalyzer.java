/*
 * Turns one RIDES 2.1 response into a RidesFieldReading by collecting NOT_READY findings, and the
 * reading is valid only when no finding was added. evaluate first finds the sample object, checks
 * the protocol id and indexes result sets by label. It then checks each required raw trace for
 * length, finiteness and flatness, checks the SPAD value, and compares the clamp gap with the
 * empty-clamp baseline. Except when no sample object can be found, checks continue after a
 * finding, so one reading can carry several findings.
 */
package org.cyvotix.android.cyvotix.qc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Acceptance rules for the RIDES 2.1 field QC response. */
public final class RidesFieldReadingAnalyzer {

    public static final String PROTOCOL_ID = "3357";

    /**
     * Minimum increase in clamp gap above the empty-clamp baseline for a leaf to count as detected.
     */
    public static final double MINIMUM_LEAF_GAP_MM = 0.01;

    /**
     * Minimum raw point count for each required set label, iterated in insertion order, so
     * findings follow this order.
     */
    private static final Map<String, Integer> REQUIRED_TRACES = new LinkedHashMap<>();

    static {
        REQUIRED_TRACES.put("DIRK_ECS", 1560);
        REQUIRED_TRACES.put("DIRK_P700", 1640);
        REQUIRED_TRACES.put("PAM", 620);
    }

    public RidesFieldReading evaluate(JsonObject values, double emptyClampThickness) {
        List<QcFinding> findings = new ArrayList<>();
        Map<String, Integer> traceLengths = new LinkedHashMap<>();
        JsonObject sample;
        String protocolId;
        // Any failure to reach a sample object or read protocol_id as a string ends evaluation at
        // once with a single invalid-response finding and no sample.
        try {
            sample = firstSample(values);
            protocolId = sample.has("protocol_id") ? sample.get("protocol_id").getAsString() : null;
        } catch (Exception e) {
            findings.add(notReady("RIDES_RESPONSE_INVALID",
                    "The RIDES field QC response does not contain a valid sample."));
            return new RidesFieldReading(false, null, null, traceLengths, findings);
        }

        // A mismatched or absent protocol id is recorded, but the remaining checks still run.
        if (!PROTOCOL_ID.equals(protocolId)) {
            findings.add(notReady("RIDES_PROTOCOL_MISMATCH",
                    "The response did not come from the cached RIDES 2.1 protocol."));
        }

        Map<String, JsonObject> setsByLabel = indexSets(sample);
        for (Map.Entry<String, Integer> required : REQUIRED_TRACES.entrySet()) {
            JsonObject set = setsByLabel.get(required.getKey());
            if (set == null) {
                findings.add(notReady("RIDES_SET_MISSING",
                        "RIDES result set is missing: " + required.getKey() + "."));
                continue;
            }
            // A set with no data_raw array still records a length of 0, while a missing set
            // records nothing in the trace lengths.
            JsonArray trace = set.getAsJsonArray("data_raw");
            int length = trace == null ? 0 : trace.size();
            traceLengths.put(required.getKey(), length);
            // For example, a DIRK_ECS trace of 1500 points fails with "returned 1500 raw points;
            // expected at least 1560". A long-enough trace holding a non-numeric or infinite value
            // gets the same code.
            if (length < required.getValue() || !containsOnlyFiniteNumbers(trace)) {
                findings.add(notReady("RIDES_TRACE_INCOMPLETE",
                        required.getKey() + " returned " + length + " raw points; expected at least "
                                + required.getValue() + "."));
            } else if (isFlat(trace)) {
                // This finding is reached only for traces that passed the length and finiteness
                // tests, so isFlat never meets non-numeric values.
                findings.add(notReady("RIDES_TRACE_FLAT",
                        required.getKey() + " returned a completely flat raw trace."));
            }
        }

        JsonObject spadSet = setsByLabel.get("SPAD");
        if (spadSet == null) {
            findings.add(notReady("RIDES_SET_MISSING", "RIDES result set is missing: SPAD."));
        } else if (!hasNumericValue(spadSet.getAsJsonArray("spad"))) {
            findings.add(notReady("RIDES_SPAD_MISSING", "RIDES did not return a SPAD value."));
        }

        validateLeafGap(setsByLabel, emptyClampThickness, findings);
        return new RidesFieldReading(findings.isEmpty(), protocolId, sample, traceLengths, findings);
    }

    private void validateLeafGap(Map<String, JsonObject> setsByLabel, double emptyClampThickness,
                                 List<QcFinding> findings) {
        // A NaN or infinite baseline is treated as not recorded, and the thickness comparison is
        // skipped.
        if (Double.isNaN(emptyClampThickness) || Double.isInfinite(emptyClampThickness)) {
            findings.add(notReady("RIDES_EMPTY_CLAMP_BASELINE_MISSING",
                    "Run Device Health QC again to record the empty-clamp baseline."));
            return;
        }

        // Up to three thickness values are gathered, and sets that are missing or lack a finite
        // thickness are left out.
        List<Double> thicknesses = new ArrayList<>();
        addThickness(setsByLabel.get("DIRK_ECS"), thicknesses);
        addThickness(setsByLabel.get("PAM"), thicknesses);
        addThickness(setsByLabel.get("SPAD"), thicknesses);
        if (thicknesses.isEmpty()) {
            findings.add(notReady("RIDES_THICKNESS_MISSING",
                    "RIDES did not return a usable clamp-gap measurement."));
            return;
        }

        Collections.sort(thicknesses);
        // Index size/2 after sorting picks the median of three values and the larger of two. For
        // example, 0.45, 0.42, 0.44 sorts to 0.42, 0.44, 0.45 and yields 0.44.
        double leafThickness = thicknesses.get(thicknesses.size() / 2);
        // With a 0.43 mm baseline, 0.44 gives a gap of 0.01 and passes, since the 1e-6 margin
        // absorbs floating-point rounding at the limit. A 0.435 baseline gives 0.005 and adds the
        // finding that RidesFieldQcSession treats as a skipped reading.
        if (leafThickness - emptyClampThickness + 1e-6 < MINIMUM_LEAF_GAP_MM) {
            findings.add(notReady("RIDES_LEAF_NOT_DETECTED",
                    "No leaf was detected: empty clamp " + emptyClampThickness
                            + " mm, measured " + leafThickness + " mm. "
                            + "Insert a representative leaf and retry this reading."));
        }
    }

    private void addThickness(JsonObject set, List<Double> thicknesses) {
        if (set != null && hasFiniteNumber(set.get("thickness"))) {
            thicknesses.add(set.get("thickness").getAsDouble());
        }
    }

    private JsonObject firstSample(JsonObject values) {
        // Nested arrays are unwrapped by taking the first element at each level, so
        // {"sample":[[{...}]]} yields the inner object. An empty array at any level, or a final
        // value that is not an object, throws.
        JsonElement sample = values.get("sample");
        while (sample != null && sample.isJsonArray()) {
            JsonArray array = sample.getAsJsonArray();
            if (array.size() == 0) {
                throw new IllegalArgumentException("Empty sample array");
            }
            sample = array.get(0);
        }
        if (sample == null || !sample.isJsonObject()) {
            throw new IllegalArgumentException("Missing sample object");
        }
        return sample.getAsJsonObject();
    }

    private Map<String, JsonObject> indexSets(JsonObject sample) {
        Map<String, JsonObject> sets = new LinkedHashMap<>();
        JsonArray array = sample.getAsJsonArray("set");
        if (array == null) {
            return sets;
        }
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject set = element.getAsJsonObject();
            // Sets without a label are skipped, and a later set with the same label replaces an
            // earlier one.
            if (set.has("label")) {
                sets.put(set.get("label").getAsString(), set);
            }
        }
        return sets;
    }

    private boolean containsOnlyFiniteNumbers(JsonArray array) {
        // An empty array passes this test, which is why hasNumericValue also requires at least one
        // element.
        if (array == null) {
            return false;
        }
        try {
            for (JsonElement value : array) {
                // Values that getAsDouble cannot convert throw, and the catch turns that into
                // false.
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

    private boolean hasNumericValue(JsonArray array) {
        return array != null && array.size() > 0 && containsOnlyFiniteNumbers(array);
    }

    private boolean hasFiniteNumber(JsonElement value) {
        try {
            if (value == null || value.isJsonNull()) {
                return false;
            }
            double number = value.getAsDouble();
            return !Double.isNaN(number) && !Double.isInfinite(number);
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the trace has fewer than two points or all points are equal. */
    private boolean isFlat(JsonArray array) {
        if (array == null || array.size() < 2) {
            return true;
        }
        double first = array.get(0).getAsDouble();
        for (int i = 1; i < array.size(); i++) {
            // Exact equality is used, so a single differing point makes the trace non-flat.
            if (array.get(i).getAsDouble() != first) {
                return false;
            }
        }
        return true;
    }

    private QcFinding notReady(String code, String message) {
        return new QcFinding(QcStatus.NOT_READY, code, message);
    }
}
