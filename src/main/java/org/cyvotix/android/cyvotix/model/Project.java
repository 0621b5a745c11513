/*
 * Holds one project as an immutable Gson-mapped value: id and flags, creator, texts, map position
 * and radius, protocols, contributors, tags, link, start, end and edit times, image links, a
 * content hash and a list of Question filters. Apart from getters its only behaviour is
 * encodeAnswers, which turns the answers held by those questions into a JSON object keyed by
 * question id; Measurement.Builder stores that object as a measurement's user answers.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public final class Project {

    @SerializedName("id") private final int mId;
    @SerializedName("is_open") private final boolean mIsOpen;
    @SerializedName("terms_accepted") private final boolean mTermsAccepted;
    @SerializedName("beta") private final boolean mBeta;
    @SerializedName("creator") private final User mCreator;
    @SerializedName("description") private final String mDescription;
    /**
     * Boxed so it can hold null, which the getter returns as is; the constructor takes a
     * primitive, so objects made through it always have a value here.
     */
    @SerializedName("data_count") private final Integer mDataCount;
    @SerializedName("name") private final String mName;
    @SerializedName("slug") private final String mSlug;
    @SerializedName("location") private final String mLocation;
    /**
     * These three are boxed like mDataCount, so their getters may return null for objects not
     * built through the constructor, and unboxing that result would throw.
     */
    @SerializedName("longitude") private final Double mLongitude;
    @SerializedName("latitude") private final Double mLatitude;
    @SerializedName("radius") private final Double mRadius;
    @SerializedName("protocols") private final JsonArray mProtocols;
    @SerializedName("latest_contributors") private final JsonObject mLastContributors;
    @SerializedName("tag_list") private final ArrayList<String> mTagList;
    @SerializedName("is_contributed") private final boolean mIsContributed;
    @SerializedName("views") private final String mViews;
    @SerializedName("directions_to_collaborators") private final String mDirectionsToColab;
    @SerializedName("project_url") private final URL mProjectUrl;
    @SerializedName("start_date") private final Date mStarted;
    @SerializedName("start_time") private final Date mStartTime;
    @SerializedName("updated_at") private final Date mUpdated;
    @SerializedName("end_date") private final Date mEnded;
    @SerializedName("end_time") private final Date mEndTime;
    @SerializedName("created_at") private final Date mCreated;
    @SerializedName("filters") private final ArrayList<Question> mQuestions;
    @SerializedName("project_image") private final ProjectImage mProjectImage;
    @SerializedName("md5hash") private final String mHash;

    public Project(int id, boolean open, boolean termsAccepted, boolean beta, User creator, String description, int dataCount, String name, String slug, String location, double longitude, double latitude, double radius, JsonArray protocols, JsonObject lastContributors, ArrayList<String> tagList, boolean contributed, String views, String directionsToColab, URL projectUrl, Date started, Date startTime, Date updated, Date ended, Date endTime, Date created, ArrayList<Question> questions, ProjectImage projectImage, String hash) {
        mId = id;
        mIsOpen = open;
        mTermsAccepted = termsAccepted;
        mBeta = beta;
        mCreator = creator;
        mDescription = description;
        mDataCount = dataCount;
        mName = name;
        mSlug = slug;
        mLocation = location;
        mLongitude = longitude;
        mLatitude = latitude;
        mRadius = radius;
        mProtocols = protocols;
        mLastContributors = lastContributors;
        mTagList = tagList;
        mIsContributed = contributed;
        mViews = views;
        mDirectionsToColab = directionsToColab;
        mProjectUrl = projectUrl;
        mStarted = started;
        mStartTime = startTime;
        mUpdated = updated;
        mEnded = ended;
        mEndTime = endTime;
        mCreated = created;
        mQuestions = questions;
        mProjectImage = projectImage;
        mHash = hash;
    }

    public int getId() {
        return mId;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public boolean isTermsAccepted() {
        return mTermsAccepted;
    }

    public boolean isBeta() {
        return mBeta;
    }

    public User getCreator() {
        return mCreator;
    }

    public String getDescription() {
        return mDescription;
    }

    public Integer getDataCount() {
        return mDataCount;
    }

    public String getName() {
        return mName;
    }

    public String getSlug() {
        return mSlug;
    }

    public String getLocation() {
        return mLocation;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getRadius() {
        return mRadius;
    }

    public JsonArray getProtocols() {
        return mProtocols;
    }

    public JsonObject getLastContributors() {
        return mLastContributors;
    }

    public ArrayList<String> getTagList() {
        return mTagList;
    }

    public boolean isContributed() {
        return mIsContributed;
    }

    public String getViews() {
        return mViews;
    }

    public String getDirectionsToColab() {
        return mDirectionsToColab;
    }

    public URL getProjectUrl() {
        return mProjectUrl;
    }

    public Date getStarted() {
        return mStarted;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getUpdated() {
        return mUpdated;
    }

    public Date getEnded() {
        return mEnded;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public Date getCreated() {
        return mCreated;
    }

    public ArrayList<Question> getQuestions() {
        return mQuestions;
    }

    public ProjectImage getProjectImage() {
        return mProjectImage;
    }

    public String getHash() {
        return mHash;
    }

    public JsonObject encodeAnswers() {
        // A fresh object is built on each call, so it reflects the answers present at the time of
        // that call.
        JsonObject answers = new JsonObject();
        // The question list is read without a null check, so a null list makes this throw
        // NullPointerException.
        for (Question question : mQuestions) {
            // Unanswered questions are left out rather than written as null, so the object holds
            // only keys that have an answer.
            if (question.getAnswer() == null) {
                continue;
            }

            // The key is the question id as text and the value is whatever the answer's encode
            // method returns; id 7 gives key "7", and two questions with the same id leave only
            // the later answer.
            answers.addProperty(question.getId() + "", question.getAnswer().encode());
        }

        return answers;
    }

    /**
     * Links to the project image at three sizes, mapped from the thumb, small and large keys.
     */
    public static final class ProjectImage {
        @SerializedName("thumb") private final String mThumb;
        @SerializedName("small") private final String mSmall;
        @SerializedName("large") private final String mLarge;

        public ProjectImage(String thumb, String small, String large) {
            mThumb = thumb;
            mSmall = small;
            mLarge = large;
        }

        public String getThumb() {
            return mThumb;
        }

        public String getSmall() {
            return mSmall;
        }

        public String getLarge() {
            return mLarge;
        }
    }
}
