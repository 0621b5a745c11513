package org.cyvotix.android.cyvotix.model;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cyvotix.android.cyvotix.util.ImageUtils;

public class MeasurementHeader {

    private static final String FILE_URI_PREFIX = "file://";
    @SerializedName("time") private final long mTime;
    @SerializedName("device_id") private final String mDeviceId;
    @SerializedName("firmware_version") private final String mFirmwareVersion;
    @SerializedName("location") private final double[] mLocation;
    @SerializedName("user_answers") private final JsonObject mUserAnswers;
    @SerializedName("user") private final String mUser;
    @SerializedName("project-id") private final int mProjectId;
    @SerializedName("uploaded") private boolean mUploaded = false;

    @SerializedName("device_firmware") private final String mDeviceFirmware;

    /**
     * The note defaults to "" while the photo defaults to null; isFileUri treats a null photo as
     * not being a file.
     */
    @SerializedName("note") private String mNote = "";
    @SerializedName("photo") private String mPicture;

    @SerializedName("device_name") private final String mDeviceName;
    @SerializedName("device_version") private final String mDeviceVersion;

    /**
     * Transient fields are skipped by Gson, so a deserialized object never gets their values from
     * JSON; encodeImages and restoreOriginalAnswers therefore recreate mOriginalAnswers when it is
     * null.
     */
    private transient boolean mUploading = false;
    private transient boolean mSelected = false;
    private transient HashMap<String, String> mOriginalAnswers = new HashMap<>();
    private transient String mOriginalPicture = "";

    public MeasurementHeader(long time, String deviceId, String firmwareVersion, double[] location, JsonObject userAnswers, String user, int projectId, String deviceFirmware, String name, String version) {
        mTime = time;
        mDeviceId = deviceId;
        mFirmwareVersion = firmwareVersion;
        mLocation = location;
        mUserAnswers = userAnswers;
        mUser = user;
        mProjectId = projectId;
        mDeviceFirmware = deviceFirmware;
        mDeviceName = name;
        mDeviceVersion = version;
    }

    public long getTime() {
        return mTime;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public double[] getLocation() {
        return mLocation;
    }

    public JsonObject getUserAnswers() {
        return mUserAnswers;
    }

    public int getProjectId() {
        return mProjectId;
    }

    public void setUploading(boolean uploading) {
        mUploading = uploading;
    }

    public boolean isUploading() {
        return mUploading;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public void setPicture(String picture) {
        mPicture = picture;
    }

    public String getPicture() {
        return mPicture;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public String getUser() {
        return mUser;
    }

    public String getDeviceFirmware() {
        return mDeviceFirmware;
    }

    public void encodeImages() {
        // Without a Context, encodeImage falls back to the ImageUtils overload that takes only the
        // file.
        encodeImages(null);
    }

    public void encodeImages(Context context) {
        if (mOriginalAnswers == null) {
            mOriginalAnswers = new HashMap<>();
        }

        if (mUserAnswers == null) {
            return;
        }

        HashMap<String, String> encodedEntries = new HashMap<>();
        Set<Map.Entry<String, JsonElement>> entries = mUserAnswers.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            // getAsString is called on every answer value, so an answer that is a nested object or
            // JSON null makes it throw and aborts the whole call.
            String uriString = entry.getValue().getAsString();
            if (isFileUri(uriString)) {
                try {
                    File file = fileFromUri(uriString);
                    String encodedImage = encodeImage(context, file);
                    // Encoded values are collected first and written back after the loop, because
                    // changing mUserAnswers while iterating its entry set would break the
                    // iteration.
                    encodedEntries.put(entry.getKey(), encodedImage);
                }
                catch (IOException e) {
                    // A file that cannot be read is logged and skipped, leaving its answer as the
                    // file URI and recording no original for it.
                    e.printStackTrace();
                }
            }
        }

        if (isFileUri(mPicture)) {
            // The original is recorded before encoding, so restoring works even if encoding fails;
            // in that case mPicture was never changed.
            mOriginalPicture = mPicture;
            try {
                File file = fileFromUri(mOriginalPicture);
                mPicture = encodeImage(context, file);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        Set<Map.Entry<String, String>> newEntries = encodedEntries.entrySet();
        for (Map.Entry<String, String> entry : newEntries) {
            mOriginalAnswers.put(entry.getKey(), mUserAnswers.get(entry.getKey()).getAsString());

            mUserAnswers.remove(entry.getKey());
            mUserAnswers.addProperty(entry.getKey(), entry.getValue());
        }
    }

    static boolean isFileUri(String uri) {
        return uri != null && uri.startsWith(FILE_URI_PREFIX);
    }

    static File fileFromUri(String uri) {
        String fileUri = uri.substring(FILE_URI_PREFIX.length());
        return new File(fileUri);
    }

    private static String encodeImage(Context context, File file) throws IOException {
        if(context != null) {
            return ImageUtils.encodeBase64(context, file);
        }
        return ImageUtils.encodeBase64(file);
    }

    public void restoreOriginalAnswers() {
        // Blank originals are skipped, so a photo that was never a file URI keeps its current
        // value.
        if (mOriginalPicture != null && !mOriginalPicture.trim().isEmpty()) {
            mPicture = mOriginalPicture;
        }

        if (mOriginalAnswers == null) {
            mOriginalAnswers = new HashMap<>();
            return;
        }

        if (mUserAnswers == null) {
            return;
        }
        // Originals stay in the map after restoring, so calling this twice writes the same values
        // again.
        Set<Map.Entry<String, String>> entries = mOriginalAnswers.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            mUserAnswers.remove(entry.getKey());
            mUserAnswers.addProperty(entry.getKey(), entry.getValue());
        }
    }

    public boolean isUploaded() {
        return mUploaded;
    }

    public void setUploaded(boolean uploaded) {
        mUploaded = uploaded;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public String fileName() {
        // The name comes from the creation time in milliseconds, so mTime 1234 gives "1234.json"
        // and two headers with the same time map to the same name.
        return mTime+".json";
    }

}
