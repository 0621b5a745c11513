/*
 * Turns a device's JSON reply to the QCD1 no-leaf check into a QcReport with an overall status,
 * findings and string metadata. evaluate takes the first sample, finds its no_leaf_baseline and
 * optical_response sets, grades the environmental sensors, looks up calibration settings, and then
 * grades the optical trace. With 160 or more raw values it grades all ten LED dark/on segment
 * pairs; otherwise it grades only the first four segments as one visible and one near-infrared
 * pair. Each grading step returns a QcStatus that is folded in with QcStatus.highest, so the worst
 * result wins. Any exception becomes a NOT_READY invalid report that keeps the metadata gathered
 * so far.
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

public final class NoLeafDeviceHealthAnalyzer
{
    /**
     * Compared with the sample's protocol_id; any other value makes evaluate return an invalid
     * report.
     */
    public static final String PROTOCOL_ID = "QCD1";

    /**
     * Together these fix the full trace layout at 2 × 8 × 10 = 160 raw readings, with LED n at
     * indices 16(n−1) to 16(n−1)+15, its dark half first.
     */
    static final int SEGMENTS_PER_LED = 2;
    static final int SEGMENT_LENGTH = 8;
    static final int LED_COUNT = 10;
    /**
     * Thresholds on the absolute on-minus-dark median difference: below 25 an LED is not detected,
     * or unconfirmed when advisory. From 25 up to below 100 it is weak and gets REVIEW, and 100 or
     * more counts as detected.
     */
    static final double MINIMUM_RESPONSE_DELTA = 25.0;
    static final double REVIEW_RESPONSE_DELTA = 100.0;
    /**
     * A dark median at or above SATURATION_HIGH counts as saturated in both paths; the low bound
     * applies only to the on median in the four-segment path.
     */
    static final double SATURATION_LOW = 100.0;
    static final double SATURATION_HIGH = 65000.0;

    // Provisional pressure limits used only to detect an unavailable sensor.
    static final double MINIMUM_PRESSURE_HPA = 300.0;
    static final double MAXIMUM_PRESSURE_HPA = 1100.0;

    /**
     * Each must be a finite number in the baseline set; missing ones raise a single REVIEW
     * finding, and finite ones are copied to metadata under the same name.
     */
    private static final String[] ENVIRONMENTAL_FIELDS = {
        "light_intensity", "temperature", "humidity", "pressure",
        "temperature2", "humidity2", "pressure2", "contactless_temp",
        "thickness"
    };

    /**
     * Indexed by LED number minus one; these three arrays must each hold LED_COUNT entries,
     * because evaluateAllLeds and ledDescription index them from 0 to 9.
     */
    private static final int[] LED_WAVELENGTHS = {
        530, 655, 590, 448, 950, 950, 655, 850, 730, 880
    };
    private static final int[] LED_DETECTORS = {
        3, 3, 3, 3, 1, 1, 3, 1, 1, 1
    };
    /**
     * True for LEDs 5 and 7: their saturated or missing response gives REVIEW instead of
     * NOT_READY, and a low response is reported as unconfirmed rather than not detected.
     */
    private static final boolean[] LED_ADVISORY = {
        false, false, false, false, true, false, true, false, false, false
    };

    /**
     * The response must hold a sample, possibly nested in arrays, whose set array contains objects
     * labelled no_leaf_baseline and optical_response. Missing pieces give an invalid report rather
     * than an exception. Metadata is a LinkedHashMap, so keys keep their insertion order in the
     * report.
     */
    public QcReport evaluate(JsonObject response)
    {
        List<QcFinding> findings = new ArrayList<>();
        Map<String, String> metadata = new LinkedHashMap<>();
        // Written before any parsing, so even an invalid report names the protocol and threshold
        // set.
        metadata.put("protocol_id", PROTOCOL_ID);
        metadata.put("protocol_version", "1.1.0");
        metadata.put("thresholds", "provisional-hardware-validation-required");

        try{
            JsonObject sample=firstSample(response);
            // A missing protocol_id makes get return null and getAsString throw, which the catch
            // turns into the parse-error report.
            if(!PROTOCOL_ID.equals(sample.get("protocol_id").getAsString())){
                return invalidReport("The device returned a response for a different protocol.",metadata);
            }
            JsonObject baselineSet=findSet(sample,"no_leaf_baseline");
            JsonObject opticalSet=findSet(sample,"optical_response");
            if(baselineSet==null||opticalSet==null){
                return invalidReport("The device-health response is missing a required result set.",metadata);
            }
            // thickness is also one of ENVIRONMENTAL_FIELDS, so a finite value appears under both
            // this key and its own.
            if(hasFiniteNumber(baselineSet,"thickness")){
                metadata.put("empty_clamp_thickness_mm",String.valueOf(baselineSet.get("thickness").getAsDouble()));
            }
            for(String field:ENVIRONMENTAL_FIELDS){
                if(hasFiniteNumber(baselineSet,field)) metadata.put(field,String.valueOf(baselineSet.get(field).getAsDouble()));
            }
            // Starts the running status, which may already be REVIEW or NOT_READY before any
            // optical data is read.
            QcStatus status=evaluateEnvironmentalData(baselineSet,findings);
            // Searched from the innermost container outward, so settings in the baseline set win
            // over settings at the response root.
            JsonObject calibrationSettings=findCalibrationSettings(
                response,sample,baselineSet,opticalSet);
            if(calibrationSettings!=null){
                metadata.put("calibration_memory_present","true");
                copyCalibrationMetadata(calibrationSettings,metadata);
            }else{
                metadata.put("calibration_memory_present","false");
            }
            JsonArray dataRaw=opticalSet.getAsJsonArray("data_raw");
            // 32 values are the four segments the fallback path reads; fewer would make median
            // index past the end of the array.
            if(dataRaw==null||dataRaw.size()<32) return invalidReport("The optical response trace is incomplete.",metadata);

            // With 160 or more values, per-LED grading replaces the two-pair check and the method
            // returns here; values beyond index 159 are not read.
            if(dataRaw.size()>=SEGMENTS_PER_LED*SEGMENT_LENGTH*LED_COUNT){
                status=QcStatus.highest(status,evaluateAllLeds(dataRaw,opticalSet,findings,metadata));
                // Missing calibration memory is reported only in the full path; the four-segment
                // path adds no such finding.
                if(calibrationSettings==null){
                    status=QcStatus.highest(status,QcStatus.REVIEW);
                    findings.add(new QcFinding(QcStatus.REVIEW,
                        "CALIBRATION_MEMORY_MISSING",
                        "Device calibration memory was not included in the QC response."));
                }
                // The summary READY finding is added only when nothing raised the status, so it
                // never appears beside REVIEW or NOT_READY findings.
                if(status==QcStatus.READY) findings.add(new QcFinding(QcStatus.READY,
                    "NO_LEAF_DEVICE_HEALTH_READY",
                    "Communication, sensors, calibration memory, and all ten LED responses were detected."));
                return new QcReport(QcCheckType.DEVICE_HEALTH,status,true,System.currentTimeMillis(),findings,metadata);
            }

            // Fallback layout: segments 0 to 3, starting at indices 0, 8, 16 and 24, are visible
            // dark, visible on, near-infrared dark and near-infrared on.
            double visibleDark=median(dataRaw,0);
            double visibleOn=median(dataRaw,SEGMENT_LENGTH);
            double nearInfraredDark=median(dataRaw,2*SEGMENT_LENGTH);
            double nearInfraredOn=median(dataRaw,3*SEGMENT_LENGTH);
            double visibleDelta=Math.abs(visibleOn-visibleDark);
            double nearInfraredDelta=Math.abs(nearInfraredOn-nearInfraredDark);

            metadata.put("visible_dark_median",String.valueOf(visibleDark));
            metadata.put("visible_on_median",String.valueOf(visibleOn));
            metadata.put("visible_response_delta",String.valueOf(visibleDelta));
            metadata.put("nir_dark_median",String.valueOf(nearInfraredDark));
            metadata.put("nir_on_median",String.valueOf(nearInfraredOn));
            metadata.put("nir_response_delta",String.valueOf(nearInfraredDelta));

            status=QcStatus.highest(status,evaluateOpticalPair(
                "VISIBLE","530 nm Light 1 to Detector 3",visibleDark,visibleOn,
                visibleDelta,findings));
            status=QcStatus.highest(status,evaluateOpticalPair(
                "NIR","950 nm Light 6 to Detector 1",nearInfraredDark,nearInfraredOn,
                nearInfraredDelta,findings));
            if(status==QcStatus.READY) findings.add(new QcFinding(QcStatus.READY,"NO_LEAF_DEVICE_HEALTH_READY","Communication, environmental sensors, and both no-leaf optical paths responded."));
            return new QcReport(QcCheckType.DEVICE_HEALTH,status,true,System.currentTimeMillis(),findings,metadata);
        }catch(Exception exception){
            return invalidReport("The device-health response could not be parsed.",metadata);
        }
    }

    /**
     * Grades each LED from its dark and on medians, writes led_N_* metadata keys, and returns the
     * worst LED status. Checks run in the order saturation, too low, weak, so a saturated LED is
     * never also called weak. Example: dark 400 and on 470 give delta 70, at least 25 but below
     * 100, so the LED is WEAK with REVIEW whether or not it is advisory.
     */
    private QcStatus evaluateAllLeds(JsonArray dataRaw,JsonObject opticalSet,
                                     List<QcFinding> findings,
                                     Map<String,String> metadata)
    {
        QcStatus overall=QcStatus.READY;
        for(int index=0;index<LED_COUNT;index++){
            // Each LED has a dark segment followed by an on segment.
            int segment=index*SEGMENTS_PER_LED;
            double dark=median(dataRaw,segment*SEGMENT_LENGTH);
            double on=median(dataRaw,(segment+1)*SEGMENT_LENGTH);
            double delta=Math.abs(on-dark);
            String key="led_"+(index+1);
            metadata.put(key+"_wavelength_nm",String.valueOf(LED_WAVELENGTHS[index]));
            metadata.put(key+"_detector",String.valueOf(LED_DETECTORS[index]));
            metadata.put(key+"_dark_median",String.valueOf(dark));
            metadata.put(key+"_on_median",String.valueOf(on));
            metadata.put(key+"_response_delta",String.valueOf(delta));
            metadata.put(key+"_advisory",String.valueOf(LED_ADVISORY[index]));

            QcStatus ledStatus;
            String ledStatusValue;
            // Only the upper limit is tested here; an on median at or below SATURATION_LOW goes on
            // to the delta checks.
            if(isUpperSaturated(dark)||on>=SATURATION_HIGH){
                ledStatus=LED_ADVISORY[index]?QcStatus.REVIEW:QcStatus.NOT_READY;
                findings.add(new QcFinding(ledStatus,
                    "LED_"+(index+1)+"_RESPONSE_SATURATED",
                    ledDescription(index)+" reached the detector limit."));
                ledStatusValue="SATURATED";
            }else if(delta<MINIMUM_RESPONSE_DELTA){
                ledStatus=LED_ADVISORY[index]?QcStatus.REVIEW:QcStatus.NOT_READY;
                findings.add(new QcFinding(ledStatus,
                    "LED_"+(index+1)+(LED_ADVISORY[index]
                        ?"_RESPONSE_UNCONFIRMED":"_RESPONSE_TOO_LOW"),
                    ledDescription(index)+(LED_ADVISORY[index]
                        ?" could not be confirmed through its advisory reflected-light path."
                        :" did not rise above the provisional detector-noise threshold.")));
                // The metadata status word follows the same advisory split as the finding code.
                ledStatusValue=LED_ADVISORY[index]?"UNCONFIRMED":"NOT_DETECTED";
            }else if(delta<REVIEW_RESPONSE_DELTA){
                ledStatus=QcStatus.REVIEW;
                findings.add(new QcFinding(ledStatus,
                    "LED_"+(index+1)+"_RESPONSE_WEAK",
                    ledDescription(index)+" produced a weak response."));
                ledStatusValue="WEAK";
            }else{
                ledStatus=QcStatus.READY;
                ledStatusValue="DETECTED";
            }
            metadata.put(key+"_status",ledStatusValue);
            overall=QcStatus.highest(overall,ledStatus);
        }
        // Runs after the loop, so drive and amplitude keys are added to the metadata after all
        // per-LED grading keys.
        copyAutogainMetadata(opticalSet,metadata);
        // Fills the same visible and near-infrared delta keys as the four-segment path, taking
        // them from LEDs 1 and 6.
        metadata.put("visible_response_delta",metadata.get("led_1_response_delta"));
        metadata.put("nir_response_delta",metadata.get("led_6_response_delta"));
        return overall;
    }

    private String ledDescription(int index)
    {
        return LED_WAVELENGTHS[index]+" nm Light "+(index+1)+" to Detector "+LED_DETECTORS[index];
    }

    /**
     * Each autogain row needs at least six entries: entry 1 is the 1-based LED number, and entries
     * 4 and 5 are stored as that LED's drive and autogain amplitude. Non-array rows, short rows,
     * out-of-range LEDs and rows that fail to convert are skipped; a later row for the same LED
     * overwrites an earlier one.
     */
    private void copyAutogainMetadata(JsonObject opticalSet,Map<String,String> metadata)
    {
        JsonArray autogain=opticalSet.getAsJsonArray("autogain");
        if(autogain==null) return;
        for(JsonElement element:autogain){
            if(!element.isJsonArray()) continue;
            JsonArray row=element.getAsJsonArray();
            if(row.size()<6) continue;
            try{
                int led=row.get(1).getAsInt();
                if(led<1||led>LED_COUNT) continue;
                metadata.put("led_"+led+"_drive",row.get(4).getAsString());
                metadata.put("led_"+led+"_autogain_amplitude",row.get(5).getAsString());
            }catch(Exception ignored){}
        }
    }

    /**
     * Returns the first recall.settings object found, trying the baseline set, the optical set,
     * the sample and then the whole response, or null when none has one.
     */
    private JsonObject findCalibrationSettings(JsonObject root,JsonObject sample,
                                               JsonObject baselineSet,
                                               JsonObject opticalSet)
    {
        JsonObject settings=settingsFromRecall(baselineSet);
        if(settings==null) settings=settingsFromRecall(opticalSet);
        if(settings==null) settings=settingsFromRecall(sample);
        if(settings==null) settings=settingsFromRecall(root);
        return settings;
    }

    /**
     * Null when the container is null or lacks an object-valued recall that holds an object-valued
     * settings.
     */
    private JsonObject settingsFromRecall(JsonObject container)
    {
        if(container==null||!container.has("recall")||!container.get("recall").isJsonObject()) return null;
        JsonObject recall=container.getAsJsonObject("recall");
        return recall.has("settings")&&recall.get("settings").isJsonObject()
            ?recall.getAsJsonObject("settings"):null;
    }

    /**
     * Copies selected calibration fields under calibration_ keys; max_PAR and par_map each add one
     * key per LED for at most their first ten entries. max_PAR entries are read with getAsString,
     * while par_map entries use toString, so nested arrays are kept as JSON text.
     */
    private void copyCalibrationMetadata(JsonObject settings,Map<String,String> metadata)
    {
        copyValue(settings,"firmware","calibration_firmware",metadata);
        copyValue(settings,"device_version","calibration_device_version",metadata);
        copyValue(settings,"open_position","calibration_open_position",metadata);
        copyValue(settings,"closed_position","calibration_closed_position",metadata);
        copyValue(settings,"detector_offsets","calibration_detector_offsets",metadata);
        copyValue(settings,"calTimes","calibration_times",metadata);

        JsonArray maxPar=settings.getAsJsonArray("max_PAR");
        if(maxPar!=null){
            for(int led=0;led<Math.min(maxPar.size(),LED_COUNT);led++){
                metadata.put("calibration_max_par_led_"+(led+1),
                    maxPar.get(led).getAsString());
            }
        }
        JsonArray parMap=settings.getAsJsonArray("par_map");
        if(parMap!=null){
            for(int led=0;led<Math.min(parMap.size(),LED_COUNT);led++){
                metadata.put("calibration_par_map_led_"+(led+1),
                    parMap.get(led).toString());
            }
        }
    }

    /**
     * Primitives are stored as their string value and objects or arrays as their JSON text; absent
     * and JSON null fields add no key.
     */
    private void copyValue(JsonObject settings,String source,String target,Map<String,String> metadata)
    {
        if(settings.has(source)&&!settings.get(source).isJsonNull()){
            metadata.put(target,settings.get(source).isJsonPrimitive()
                ?settings.get(source).getAsString():settings.get(source).toString());
        }
    }

    /**
     * Returns REVIEW when any field is missing or non-finite and NOT_READY when either sensor
     * fails, the worse of the two winning.
     */
    private QcStatus evaluateEnvironmentalData(JsonObject baselineSet,List<QcFinding> findings)
    {
        List<String> missingFields=new ArrayList<>();
        for(String field:ENVIRONMENTAL_FIELDS){
            if(!hasFiniteNumber(baselineSet,field)) missingFields.add(field);
        }
        QcStatus status=QcStatus.READY;
        if(!missingFields.isEmpty()){
            findings.add(new QcFinding(QcStatus.REVIEW,"ENVIRONMENTAL_DATA_INCOMPLETE","Environmental sensor data is incomplete: "+join(missingFields)+"."));
            status=QcStatus.REVIEW;
        }

        status=QcStatus.highest(status,evaluateBmeSensor(baselineSet,
            "temperature","humidity","pressure","AMBIENT","0x77",findings));
        status=QcStatus.highest(status,evaluateBmeSensor(baselineSet,
            "temperature2","humidity2","pressure2","CHAMBER","0x76",findings));
        return status;
    }

    /**
     * A sensor is unavailable when any of its three readings is missing, when all three read
     * exactly 0, or when pressure lies outside 300 to 1100 hPa. Example: temperature 22.1,
     * humidity 40 and pressure 250 gives NOT_READY because 250 < 300, while the same readings with
     * pressure 1013 give READY. Temperature and humidity ranges are not checked.
     */
    private QcStatus evaluateBmeSensor(JsonObject baselineSet,String temperatureField,
                                         String humidityField,String pressureField,
                                         String label,String address,
                                         List<QcFinding> findings)
    {
        if(!hasFiniteNumber(baselineSet,temperatureField)
            || !hasFiniteNumber(baselineSet,humidityField)
            || !hasFiniteNumber(baselineSet,pressureField)){
            // The message turns a label such as AMBIENT into Ambient.
            findings.add(new QcFinding(QcStatus.NOT_READY,
                label+"_ENVIRONMENTAL_SENSOR_UNAVAILABLE",
                label.substring(0,1)+label.substring(1).toLowerCase()
                    +" environmental sensor (I2C "+address+") did not return a complete reading."));
            return QcStatus.NOT_READY;
        }

        double temperature=baselineSet.get(temperatureField).getAsDouble();
        double humidity=baselineSet.get(humidityField).getAsDouble();
        double pressure=baselineSet.get(pressureField).getAsDouble();
        boolean implausibleZeroReading=temperature==0.0 && humidity==0.0
            && pressure==0.0;
        boolean implausiblePressure=pressure<MINIMUM_PRESSURE_HPA
            || pressure>MAXIMUM_PRESSURE_HPA;
        if(implausibleZeroReading || implausiblePressure){
            findings.add(new QcFinding(QcStatus.NOT_READY,
                label+"_ENVIRONMENTAL_SENSOR_UNAVAILABLE",
                label.substring(0,1)+label.substring(1).toLowerCase()
                    +" environmental sensor (I2C "+address
                    +") did not return plausible pressure data."));
            return QcStatus.NOT_READY;
        }
        return QcStatus.READY;
    }

    /**
     * Grades one light path of the four-segment trace. Unlike the full path, it has no advisory
     * downgrade and also treats an on median at or below 100 as saturated. Example: dark 90 and on
     * 95 gives VISIBLE_RESPONSE_SATURATED, not too low, because the range check runs first.
     */
    private QcStatus evaluateOpticalPair(String lightLabel,String lightDescription,
                                         double darkMedian,double onMedian,double delta,
                                         List<QcFinding> findings)
    {
        if(isUpperSaturated(darkMedian)||isOutsideDetectorRange(onMedian)){
            findings.add(new QcFinding(QcStatus.NOT_READY,lightLabel+"_RESPONSE_SATURATED",lightDescription+" reached the detector limit."));
            return QcStatus.NOT_READY;
        }
        if(delta<MINIMUM_RESPONSE_DELTA){
            findings.add(new QcFinding(QcStatus.NOT_READY,lightLabel+"_RESPONSE_TOO_LOW",lightDescription+" did not rise above the provisional detector-noise threshold."));
            return QcStatus.NOT_READY;
        }
        if(delta<REVIEW_RESPONSE_DELTA){
            findings.add(new QcFinding(QcStatus.REVIEW,lightLabel+"_RESPONSE_WEAK",lightDescription+" produced a weak response. Repeat the check and inspect the clamp."));
            return QcStatus.REVIEW;
        }
        return QcStatus.READY;
    }

    private boolean isOutsideDetectorRange(double value)
    {
        return value<=SATURATION_LOW||value>=SATURATION_HIGH;
    }

    private boolean isUpperSaturated(double value)
    {
        return value>=SATURATION_HIGH;
    }

    /**
     * Descends through nested arrays, taking element 0 each time, so a sample of [[{...}]]
     * resolves to the inner object; an empty array or a non-object result throws.
     */
    private JsonObject firstSample(JsonObject root)
    {
        JsonElement sample=root.get("sample");
        while(sample!=null&&sample.isJsonArray()){
            JsonArray samples=sample.getAsJsonArray();
            if(samples.size()==0) throw new IllegalArgumentException("Empty sample array");
            sample=samples.get(0);
        }
        if(sample==null||!sample.isJsonObject()) throw new IllegalArgumentException("Missing sample object");
        return sample.getAsJsonObject();
    }

    /**
     * Returns the first object in sample.set whose label equals the given one; non-object entries
     * are skipped, and a missing set array gives null.
     */
    private JsonObject findSet(JsonObject sample,String label)
    {
        JsonArray sets=sample.getAsJsonArray("set");
        if(sets==null) return null;
        for(JsonElement element:sets){
            if(!element.isJsonObject()) continue;
            JsonObject candidate=element.getAsJsonObject();
            if(candidate.has("label")&&label.equals(candidate.get("label").getAsString())) return candidate;
        }
        return null;
    }

    /**
     * Sorts the SEGMENT_LENGTH values starting at start and averages the two middle entries, which
     * is the median because the length is even. Example: 10, 12, 11, 50, 13, 9, 14, 12 sorts to 9,
     * 10, 11, 12, 12, 13, 14, 50 and gives (12+12)/2 = 12, unaffected by the 50. A NaN or infinite
     * entry throws.
     */
    private double median(JsonArray values,int start)
    {
        List<Double> sample=new ArrayList<>();
        for(int index=start;index<start+SEGMENT_LENGTH;index++){
            double value=values.get(index).getAsDouble();
            if(Double.isNaN(value)||Double.isInfinite(value)) throw new IllegalArgumentException("Invalid detector value");
            sample.add(value);
        }
        Collections.sort(sample);
        int center=sample.size()/2;
        return (sample.get(center-1)+sample.get(center))/2.0;
    }

    /**
     * False for absent, JSON null, non-numeric, NaN or infinite values, with conversion errors
     * swallowed; a numeric string passes because getAsDouble parses it.
     */
    private boolean hasFiniteNumber(JsonObject object,String field)
    {
        try{
            if(object.has(field)&&!object.get(field).isJsonNull()){
                double value=object.get(field).getAsDouble();
                return !Double.isNaN(value)&&!Double.isInfinite(value);
            }
        }catch(Exception ignored){
        }
        return false;
    }

    /**
     * Findings collected before the failure are dropped and replaced by the single
     * DEVICE_HEALTH_RESPONSE_INVALID finding, but the metadata gathered so far is kept.
     */
    private QcReport invalidReport(String message,Map<String,String> metadata)
    {
        return new QcReport(QcCheckType.DEVICE_HEALTH,QcStatus.NOT_READY,true,System.currentTimeMillis(),Collections.singletonList(new QcFinding(QcStatus.NOT_READY,"DEVICE_HEALTH_RESPONSE_INVALID",message)),metadata);
    }

    /**
     * Builds the comma-separated list of missing field names for the incomplete-data message.
     */
    private String join(List<String> values)
    {
        StringBuilder builder=new StringBuilder();
        for(String value:values){
            if(builder.length()>0) builder.append(", ");
            builder.append(value);
        }
        return builder.toString();
    }
}
