/*
 * Holds the outcome of one analyzed response: a validity flag, the reported protocol id, the
 * sample object, per-label trace lengths and the findings that made it invalid. Trace lengths and
 * findings are copied into unmodifiable collections at construction, while the sample object is
 * kept as passed. Lookups by label or finding code return the first match or a default.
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

/** Evaluated result of one RIDES 2.1 QC response. */
public final class RidesFieldReading {

    private final boolean valid;
    private final String protocolId;
    private final JsonObject sample;
    private final Map<String, Integer> traceLengths;
    private final List<QcFinding> findings;

    RidesFieldReading(boolean valid, String protocolId, JsonObject sample,
                      Map<String, Integer> traceLengths, List<QcFinding> findings) {
        this.valid = valid;
        this.protocolId = protocolId;
        this.sample = sample;
        this.traceLengths = Collections.unmodifiableMap(new LinkedHashMap<>(traceLengths));
        this.findings = Collections.unmodifiableList(new ArrayList<>(findings));
    }

    public boolean isValid() {
        return valid;
    }

    public String getProtocolId() {
        return protocolId;
    }

    public JsonObject getSample() {
        return sample;
    }

    /**
     * Returns 0 both for a label with no recorded length and for a set whose raw data was absent,
     * which the analyzer records as 0.
     */
    public int getTraceLength(String label) {
        Integer length = traceLengths.get(label);
        return length == null ? 0 : length;
    }

    public Map<String, Integer> getTraceLengths() {
        return traceLengths;
    }

    public JsonArray getTrace(String setLabel) {
        // Readings built from an unparseable response have a null sample, so this returns null
        // instead of failing.
        if (sample == null || !sample.has("set")) {
            return null;
        }
        for (JsonElement element : sample.getAsJsonArray("set")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject set = element.getAsJsonObject();
            // Walks the sample's set array in order and returns the raw data of the first set with
            // a matching label, skipping non-object entries.
            if (set.has("label") && setLabel.equals(set.get("label").getAsString())) {
                return set.getAsJsonArray("data_raw");
            }
        }
        return null;
    }

    public List<QcFinding> getFindings() {
        return findings;
    }

    public boolean hasFinding(String code) {
        for (QcFinding finding : findings) {
            if (finding.getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    public String getFindingMessage(String code) {
        // Returns the message of the first finding with the code, or null when none matches.
        for (QcFinding finding : findings) {
            if (finding.getCode().equals(code)) {
                return finding.getMessage();
            }
        }
        return null;
    }
}
