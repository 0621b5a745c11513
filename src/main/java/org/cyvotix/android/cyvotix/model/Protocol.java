/*
 * Holds one measurement protocol as an immutable Gson-mapped value: id, name, slug, description, a
 * preselected flag, creator, creation and update times, a content hash, a macro id, and the
 * protocol and macro bodies. The protocol_json and macro values are kept as raw JsonElement trees,
 * so each may be an object, array, primitive or JSON null, and they are handed to callers without
 * any parsing here.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class Protocol {

    @SerializedName("id") private final long mId;
    @SerializedName("name") private final String mName;
    @SerializedName("slug") private final String mSlug;
    @SerializedName("description") private final String mDescription;
    /**
     * A primitive boolean, so it can never be null and reads false unless set.
     */
    @SerializedName("pre_selected") private final boolean mPreselected;
    @SerializedName("macro_id") private final long mMacroId;
    @SerializedName("protocol_json") private final JsonElement mProtocolJson;
    @SerializedName("created_at") private final Date mCreated;
    @SerializedName("updated_at") private final Date mUpdated;

    /**
     * Kept as an untyped JSON tree like mProtocolJson, so its structure is not checked when the
     * protocol is read.
     */
    @SerializedName("macro") private final JsonElement mMacro;

    @SerializedName("creator") private final User mCreator;
    @SerializedName("md5hash") private final String mHash;

    public Protocol(long id, String name, String slug, String description, boolean preselected, long macroId, JsonElement protocolJson, Date created, Date updated, JsonElement macro, User creator, String hash) {
        mId = id;
        mName = name;
        mSlug = slug;
        mDescription = description;
        mPreselected = preselected;
        mMacroId = macroId;
        mProtocolJson = protocolJson;
        mCreated = created;
        mUpdated = updated;
        mMacro = macro;
        mCreator = creator;
        mHash = hash;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSlug() {
        return mSlug;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isPreselected() {
        return mPreselected;
    }

    public long getMacroId() {
        return mMacroId;
    }

    public JsonElement getProtocolJson() {
        return mProtocolJson;
    }

    public Date getCreated() {
        return mCreated;
    }

    public Date getUpdated() {
        return mUpdated;
    }

    public JsonElement getMacro() {
        return mMacro;
    }

    public User getCreator() {
        return mCreator;
    }

    public String getHash() {
        return mHash;
    }
}
