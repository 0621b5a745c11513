/*
 * Tests NoLeafDeviceHealthAnalyzer on device-check replies built in memory by reply. Each test
 * varies one input, such as the second pressure reading, the LED on-level or the protocol id. It
 * then checks the overall QcStatus and the finding codes the analyzer reports. finding fetches a
 * single finding by code so that its own status can be checked.
 */
package org.cyvotix.android.cyvotix.qc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class NoLeafDeviceHealthAnalyzerTest {

    /** A QCD1 reply as the instrument sends it: baseline sensors and ten LEDs of dark/on segments. */
    static JsonObject reply(double pressure2, double ledOn) {
        JsonObject baseline = JsonParser.parseString("{\"label\":\"no_leaf_baseline\",\"light_intensity\":3,"
            + "\"temperature\":22.5,\"humidity\":41,\"pressure\":1001.2,\"temperature2\":23.1,\"humidity2\":40,"
            + "\"contactless_temp\":21.9,\"thickness\":0.02}").getAsJsonObject();
        // pressure2 is a parameter so that tests can drop it or push it out of range while every
        // other baseline value stays fixed.
        baseline.addProperty("pressure2", pressure2);
        JsonArray raw = new JsonArray();
        // Each of the ten LEDs adds 16 raw values: 8 dark values at 1000 to 1007, then 8 on values
        // at ledOn to ledOn+7, for 160 values in all.
        for (int led = 0; led < 10; led++) {
            for (int i = 0; i < 8; i++) raw.add(1000 + i);
            for (int i = 0; i < 8; i++) raw.add(ledOn + i);
        }
        JsonObject optical = new JsonObject();
        optical.addProperty("label", "optical_response");
        optical.add("data_raw", raw);
        JsonObject sample = new JsonObject();
        sample.addProperty("protocol_id", "QCD1");
        JsonArray sets = new JsonArray();
        sets.add(baseline);
        sets.add(optical);
        sample.add("set", sets);
        // The firmware value in recall settings is expected back in the report metadata as
        // calibration_firmware.
        sample.add("recall", JsonParser.parseString("{\"settings\":{\"firmware\":\"2.345\"}}"));
        JsonObject root = new JsonObject();
        JsonArray samples = new JsonArray();
        samples.add(sample);
        root.add("sample", samples);
        return root;
    }

    @Test
    public void healthyDeviceIsReady() {
        QcReport report = new NoLeafDeviceHealthAnalyzer().evaluate(reply(1000.4, 5000));
        assertEquals(QcStatus.READY, report.getStatus());
        assertTrue(report.hasFinding("NO_LEAF_DEVICE_HEALTH_READY"));
        assertEquals("2.345", report.getMetadata().get("calibration_firmware"));
    }

    @Test
    public void sensorAndLedRulesLowerTheStatus() {
        NoLeafDeviceHealthAnalyzer analyzer = new NoLeafDeviceHealthAnalyzer();
        JsonObject missing = reply(1000.4, 5000);
        // Removes pressure2 from the baseline set, which is the first set of the first sample.
        missing.getAsJsonArray("sample").get(0).getAsJsonObject().getAsJsonArray("set").get(0).getAsJsonObject().remove("pressure2");
        QcReport report = analyzer.evaluate(missing);
        assertEquals(QcStatus.NOT_READY, report.getStatus());
        assertTrue(report.hasFinding("CHAMBER_ENVIRONMENTAL_SENSOR_UNAVAILABLE"));
        assertTrue(report.hasFinding("ENVIRONMENTAL_DATA_INCOMPLETE"));

        report = analyzer.evaluate(reply(250, 5000));
        assertEquals("pressure out of range", QcStatus.NOT_READY, report.getStatus());
        assertTrue(report.hasFinding("CHAMBER_ENVIRONMENTAL_SENSOR_UNAVAILABLE"));

        // Saturation gives LED 1 a finding that makes the whole report NOT_READY, while the same
        // condition on LED 5 only asks for review.
        report = analyzer.evaluate(reply(1000.4, 65000));
        assertEquals(QcStatus.NOT_READY, report.getStatus());
        assertTrue(report.hasFinding("LED_1_RESPONSE_SATURATED"));
        assertEquals("advisory LEDs only ask for review", QcStatus.REVIEW, finding(report, "LED_5_RESPONSE_SATURATED").getStatus());

        // With ledOn at 1000, the on segment equals the dark segment, so no LED shows a rise.
        report = analyzer.evaluate(reply(1000.4, 1000));
        assertTrue(report.hasFinding("LED_1_RESPONSE_TOO_LOW"));
        assertTrue(report.hasFinding("LED_7_RESPONSE_UNCONFIRMED"));

        // A rise of 60 over the dark level counts as weak, which lowers the report only to REVIEW.
        report = analyzer.evaluate(reply(1000.4, 1060));
        assertEquals(QcStatus.REVIEW, report.getStatus());
        assertTrue(report.hasFinding("LED_1_RESPONSE_WEAK"));

        JsonObject other = reply(1000.4, 5000);
        // The same good data under a protocol id other than QCD1 is rejected as an invalid
        // response.
        other.getAsJsonArray("sample").get(0).getAsJsonObject().addProperty("protocol_id", "3357");
        assertTrue(analyzer.evaluate(other).hasFinding("DEVICE_HEALTH_RESPONSE_INVALID"));
    }

    /**
     * Returns the first finding with the given code, or fails the test if there is none.
     */
    static QcFinding finding(QcReport report, String code) {
        for (QcFinding finding : report.getFindings()) {
            if (finding.getCode().equals(code)) {
                return finding;
            }
        }
        throw new AssertionError("no finding " + code);
    }
}
