/*
 * Pairs a project id with its md5hash string, as read by Gson from the id and md5hash keys;
 * toString prints both, e.g. "id: 5, hash: abc".
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.annotations.SerializedName;

public class ProjectHash {

    @SerializedName("id")
    private final long mId;

    @SerializedName("md5hash")
    private final String mHash;

    public ProjectHash(long id, String hash) {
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
        return String.format("id: %d, hash: %s", mId, mHash);
    }
}
