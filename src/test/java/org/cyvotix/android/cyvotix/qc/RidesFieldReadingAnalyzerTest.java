/*
 * Tests RidesFieldReadingAnalyzer on field readings built in memory. reading assembles one sample
 * from four sets built mostly by set. evaluate is called with a reading and an empty-clamp
 * baseline thickness. The tests vary the leaf thickness, the flatness of the PAM trace, the
 * baseline and the trace length, and check isValid and the finding codes.
 */
package org.cyvotix.android.cyvotix.qc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

public class RidesFieldReadingAnalyzerTest {

    /**
     * A flat trace repeats 1500; any other trace cycles 1500 to 1539 every 40 points. A NaN
     * thickness leaves the thickness field out.
     */
    static JsonObject set(String label, int points, boolean flat, double thickness) {
        JsonObject set = new JsonObject();
        set.addProperty("label", label);
        JsonArray raw = new JsonArray();
        for (int i = 0; i < points; i++) {
            raw.add(flat ? 1500 : 1500 + i % 40);
        }
        set.add("data_raw", raw);
        if (!Double.isNaN(thickness)) {
            set.addProperty("thickness", thickness);
        }
        return set;
    }

    /**
     * Three traced sets plus a SPAD set. DIRK_P700 carries no thickness, and only the PAM trace
     * can be made flat.
     */
    static JsonObject reading(double thickness, boolean flatPam) {
        JsonObject sample = new JsonObject();
        sample.addProperty("protocol_id", "3357");
        JsonArray sets = new JsonArray();
        sets.add(set("DIRK_ECS", 1560, false, thickness));
        sets.add(set("DIRK_P700", 1640, false, Double.NaN));
        sets.add(set("PAM", 620, flatPam, thickness));
        JsonObject spad = new JsonObject();
        spad.addProperty("label", "SPAD");
        JsonArray value = new JsonArray();
        value.add(41.7);
        spad.add("spad", value);
        spad.addProperty("thickness", thickness);
        sets.add(spad);
        sample.add("set", sets);
        JsonObject root = new JsonObject();
        JsonArray samples = new JsonArray();
        samples.add(sample);
        root.add("sample", samples);
        return root;
    }

    @Test
    public void aLeafedCompleteReadingIsValid() {
        // The second argument is the empty-clamp baseline thickness, against which the reading's
        // thickness of 0.31 is compared.
        RidesFieldReading reading = new RidesFieldReadingAnalyzer().evaluate(reading(0.31, false), 0.02);
        assertTrue(reading.getFindings().toString(), reading.isValid());
    }

    @Test
    public void noLeafFlatTracesAndAMissingBaselineAreNotReady() {
        RidesFieldReadingAnalyzer analyzer = new RidesFieldReadingAnalyzer();
        // A thickness of 0.025 sits just above the 0.02 baseline, so no leaf is detected.
        RidesFieldReading noLeaf = analyzer.evaluate(reading(0.025, false), 0.02);
        assertFalse(noLeaf.isValid());
        assertTrue(noLeaf.hasFinding("RIDES_LEAF_NOT_DETECTED"));
        assertTrue(analyzer.evaluate(reading(0.31, true), 0.02).hasFinding("RIDES_TRACE_FLAT"));
        // A NaN baseline means no empty-clamp reading is available.
        assertTrue(analyzer.evaluate(reading(0.31, false), Double.NaN).hasFinding("RIDES_EMPTY_CLAMP_BASELINE_MISSING"));
        JsonObject shortTrace = reading(0.31, false);
        // Replaces the PAM set at index 2 with a 100-point trace, down from 620, to trigger the
        // incomplete-trace finding.
        shortTrace.getAsJsonArray("sample").get(0).getAsJsonObject().getAsJsonArray("set").set(2, set("PAM", 100, false, 0.31));
        assertTrue(analyzer.evaluate(shortTrace, 0.02).hasFinding("RIDES_TRACE_INCOMPLETE"));
    }
}
