/*
 * Represents a full measurement: the header fields from MeasurementHeader plus a JSON array of
 * sample data serialized under "sample". Instances are made in code only through the nested
 * Builder, which stamps the current time, parses the location strings, takes the device id from a
 * MultispeqDevice and encodes the project's answers. Sample arrays wrapped in one extra array
 * level are flattened by fixNestedSamples, either on read through getDataSamples or in place
 * through fixNestedSamplesStructure.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Full measurement with all the data
 */
public class Measurement extends MeasurementHeader {

    /**
     * Objects not made through Builder.measurements may hold the samples wrapped in a single inner
     * array, for example [[a,b]] instead of [a,b].
     */
    @SerializedName("sample") private final JsonArray mDataSamples;

    private Measurement(long time, String deviceId, String firmwareVersion, double[] location, JsonObject userAnswers, String user, int projectId, String deviceFirmware, JsonArray samples, String deviceName, String deviceVersion) {
        super(time, deviceId, firmwareVersion, location, userAnswers, user, projectId, deviceFirmware, deviceName, deviceVersion);
        mDataSamples = samples;
    }

    public JsonArray getDataSamples() {
        // Returns a flattened copy when the stored array is wrapped as [[...]]; otherwise it
        // returns the stored array itself, so changes to the result then reach this object.
        return fixNestedSamples(mDataSamples);
    }

    public void fixNestedSamplesStructure() {
        JsonArray fixed = fixNestedSamples(mDataSamples);
        // fixNestedSamples returns the same instance when nothing needs flattening, so an identity
        // check is enough to tell the structure is already flat.
        if (fixed == mDataSamples) {
            return;
        }

        // The wrapped case has exactly one element, the inner array; removing it and appending the
        // copied children rewrites the final field in place, for example [[1,2,3]] becomes [] and
        // then [1,2,3].
        mDataSamples.remove(0);
        mDataSamples.addAll(fixed);
    }

    public static JsonArray fixNestedSamples(JsonArray jsonArray) {
        // Flattens only when the array has exactly one element and that element is itself an
        // array: [[1,2]] becomes [1,2] and [[]] becomes [], while [[1],[2]] or [1,2] come back
        // unchanged as the same instance; a null argument throws NullPointerException.
        if (jsonArray.size() == 1 && jsonArray.get(0).isJsonArray()) {
            JsonArray ret = new JsonArray();
            for (int i = 0; i < jsonArray.get(0).getAsJsonArray().size(); i++) {
                ret.add(jsonArray.get(0).getAsJsonArray().get(i));
            }
            return ret;
        }
        else {
            return jsonArray;
        }
    }

    public static final class Builder {
        private MultispeqDevice mMultispeqDevice;
        private String mLatitude;
        private String mLongitude;
        private Project mProject;
        private JsonArray mSamples;
        /**
         * Text fields default to empty strings so build() passes "" rather than null when a setter
         * is not called; location, project, device and samples stay null.
         */
        private String mUser = "";
        private String mFirmwareVersion = "";
        private String mDeviceFirmware = "";
        private String mDeviceName = "";
        private String mDeviceVersion = "";

        /**
         * Writes the same field as deviceName(), so whichever of the two is called last wins.
         */
        public Builder name(String name) {
            mDeviceName = name;
            return this;
        }

        public Builder version(String version) {
            mDeviceVersion = version;
            return this;
        }

        public Builder location(String latitude, String longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
            return this;
        }

        public Builder project(Project project) {
            mProject = project;
            return this;
        }

        public Builder device(MultispeqDevice multispeqDevice) {
            mMultispeqDevice = multispeqDevice;
            return this;
        }

        public Builder user(String user) {
            mUser = user;
            return this;
        }

        public Builder measurements(JsonArray samples) {
            // Samples are flattened once here, so a measurement built this way stores [a,b] even
            // when given [[a,b]].
            mSamples = Measurement.fixNestedSamples(samples);
            return this;
        }

        public Builder firmwareVersion(String firmwareVersion) {
            mFirmwareVersion = firmwareVersion;
            return this;
        }

        public Builder deviceFirmware(String deviceFirmware) {
            mDeviceFirmware = deviceFirmware;
            return this;
        }

        public Builder deviceName(String deviceName) {
            mDeviceName = deviceName;
            return this;
        }

        public Measurement build() {
            long timestamp = System.currentTimeMillis();

            // A missing coordinate becomes 0, and a non-numeric string makes Double.valueOf throw
            // NumberFormatException so build() fails; for example ("52.1", null) gives the
            // location {52.1, 0.0}.
            double latitude = this.mLatitude == null ? 0 : Double.valueOf(this.mLatitude);
            double longitude = this.mLongitude == null ? 0 : Double.valueOf(this.mLongitude);
            double[] location = {latitude, longitude};

            // Without a project the user answers are null and the project id passed below is -1.
            JsonObject answers = mProject == null ? null : mProject.encodeAnswers();

            // device(...) must be called before build(), because the device id is read from
            // mMultispeqDevice without a null check.
            return new Measurement(timestamp, mMultispeqDevice.getDeviceId(), mFirmwareVersion, location, answers, mUser, mProject == null ? -1 : mProject.getId(), mDeviceFirmware, mSamples, mDeviceName, mDeviceVersion);
        }
    }
}
