/*
 * Holds the reply to a login: a status, the user, an error text and a notice, mapped by Gson from
 * the JSON keys named in the annotations.
 */
package org.cyvotix.android.cyvotix.web.response;

import com.google.gson.annotations.SerializedName;

import org.cyvotix.android.cyvotix.model.User;

public final class LoginResponse {

    @SerializedName("status")
    private final String mStatus;

    @SerializedName("user")
    private final User mUser;

    /**
     * Any key absent from the JSON leaves its field null, so callers check the fields they rely
     * on.
     */
    @SerializedName("error")
    private final String mError;

    @SerializedName("notice")
    private final String mNotice;

    public LoginResponse(final String status, final User user, final String error, final String notice) {
        mStatus = status;
        mUser = user;
        mError = error;
        mNotice = notice;
    }

    public User getUser() {
        return mUser;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getError() {
        return mError;
    }

    public String getNotice() {
        return mNotice;
    }
}
