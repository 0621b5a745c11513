/*
 * Holds one record that pairs a numeric id with an MD5 hash string, read from the JSON keys id and
 * md5hash.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.annotations.SerializedName;

public class ProtocolHash {

    @SerializedName("id")
    private final long mId;

    @SerializedName("md5hash")
    private final String mHash;


    public ProtocolHash(long id, String hash) {
        mId = id;
        mHash = hash;
    }

    public long getId() {
        return mId;
    }

    public String getHash() {
        return mHash;
    }

    @Override
    public String toString() {
        // Produces, for example, "id: 7, hash: " followed by the hash text.
        return String.format("id: %d, hash: %s", mId, mHash);
    }
}
