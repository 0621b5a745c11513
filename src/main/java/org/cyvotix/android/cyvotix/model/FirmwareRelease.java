/*
 * Holds one firmware release as an immutable value whose fields Gson maps from the JSON keys named
 * in each @SerializedName, and the constructor and getters only store and return those values.
 * RELEASE_DATE_FORMAT describes the layout of a release timestamp, but this class keeps the
 * release date as raw text and never parses it itself.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FirmwareRelease {

    /**
     * SimpleDateFormat keeps mutable parse state, so this one shared static instance must not be
     * used from several threads at once without outside locking.
     */
    public static final SimpleDateFormat RELEASE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    @SerializedName("name") private final String mName;

    @SerializedName("description") private final String mDescription;

    @SerializedName("url") private final String mHexDownloadUrl;

    @SerializedName("release_date") private final String mReleaseDate;

    @SerializedName("size") private final long mSize;

    @SerializedName("file") private final String mLocalFile;

    @SerializedName("device_version") private final String mDeviceVersion;

    public FirmwareRelease(String name, String description, String hexDownloadUrl, String releaseDate, long size, String localFile, String deviceVersion) {
        mName = name;
        mDescription = description;
        mHexDownloadUrl = hexDownloadUrl;
        mReleaseDate = releaseDate;
        mSize = size;
        mLocalFile = localFile;
        mDeviceVersion = deviceVersion;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getHexDownloadUrl() {
        return mHexDownloadUrl;
    }

    public String getReleaseDate() {
        return mReleaseDate;
    }

    public long getSize() {
        return mSize;
    }

    /**
     * Local file name.
     * @return file name/null
     */
    public String getLocalFile() {
        return mLocalFile;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }
}
