/*
 * Holds a user profile decoded from JSON by Gson, with each field mapped to the key named in its
 * SerializedName, plus nested Avatar and Badge records. Everything is fixed at construction except
 * the auth token. setAuthToken replaces the token on the same object, so all code sharing this
 * User sees the new value.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class User {

    @SerializedName("name")
    private final String mName;

    @SerializedName("id")
    private final long mId;

    @SerializedName("email")
    private final String mEmail;

    @SerializedName("bio")
    private final String mBio;

    @SerializedName("institute")
    private final String mInstitute;

    @SerializedName("profile_url")
    private final String mProfileUrl;

    @SerializedName("contributions")
    private final long mContributions;

    @SerializedName("projects")
    private final long mProjects;

    @SerializedName("collaborations")
    private final long mCollaborations;

    @SerializedName("latest_activity")
    private final Date mLatestActivity;

    @SerializedName("home_screen")
    private final String mHomeScreen;

    /**
     * The only non-final field, so a token obtained later can be stored without rebuilding the
     * profile.
     */
    @SerializedName("auth_token")
    private String mAuthToken;

    @SerializedName("avatar")
    private final Avatar mAvatar;

    @SerializedName("badges")
    private final Badge[] mBadges;

    /**
     * Arguments map one to one onto the fields in the order given. Nothing is checked, so null is
     * accepted for every object argument.
     */
    public User(String name, long id, String email, String bio, String institute, String profileUrl, long contributions, long projects, long collaborations, Date latestActivity, String homeScreen, String authToken, Avatar avatar, Badge[] badges) {
        mName = name;
        mId = id;
        mEmail = email;
        mBio = bio;
        mInstitute = institute;
        mProfileUrl = profileUrl;
        mContributions = contributions;
        mProjects = projects;
        mCollaborations = collaborations;
        mLatestActivity = latestActivity;
        mHomeScreen = homeScreen;
        mAuthToken = authToken;
        mAvatar = avatar;
        mBadges = badges;
    }

    public long getCollaborations() {
        return mCollaborations;
    }

    public String getName() {
        return mName;
    }

    public long getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getBio() {
        return mBio;
    }

    public String getInstitute() {
        return mInstitute;
    }

    public String getProfileUrl() {
        return mProfileUrl;
    }

    public long getContributions() {
        return mContributions;
    }

    public long getProjects() {
        return mProjects;
    }

    public Date getLatestActivity() {
        return mLatestActivity;
    }

    public String getHomeScreen() {
        return mHomeScreen;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public Avatar getAvatar() {
        return mAvatar;
    }

    /**
     * Returns the held array itself rather than a copy, so writes to its slots change this User.
     */
    public Badge[] getBadges() {
        return mBadges;
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /**
     * Three strings for one avatar at different sizes, keyed original, thumb and medium; all three
     * are fixed at construction.
     */
    public static final class Avatar {
        @SerializedName("original")
        private final String mOriginal;

        @SerializedName("thumb")
        private final String mThumb;

        @SerializedName("medium")
        private final String mMedium;

        public Avatar(String original, String thumb, String medium) {

            mOriginal = original;
            mThumb = thumb;
            mMedium = medium;
        }

        public String getMedium() {
            return mMedium;
        }

        public String getThumb() {
            return mThumb;
        }

        public String getOriginal() {
            return mOriginal;
        }
    }

    /**
     * Pairs a name with a url, mapped from JSON keys of the same names; both are fixed at
     * construction and no accessors are declared here.
     */
    public static final class Badge {
        @SerializedName("name")
        private final String mName;

        @SerializedName("url")
        private final String mUrl;

        public Badge(String name, String url) {
            mName = name;
            mUrl = url;
        }
    }
}
