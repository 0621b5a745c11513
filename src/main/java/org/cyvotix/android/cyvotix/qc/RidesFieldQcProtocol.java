package org.cyvotix.android.cyvotix.qc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Prepares the cached RIDES protocol for sending to the device. */
public final class RidesFieldQcProtocol {

    private RidesFieldQcProtocol() {
    }

    /**
     * Returns a copy of the single protocol object with protocol_id set and
     * project_id and macro_id removed; all other protocol fields are left unchanged.
     */
    public static JsonArray preparePayload(JsonArray protocol, String protocolId) {
        // The copy is taken before validation so the caller's cached protocol is never modified,
        // even when the shape check throws.
        JsonArray payload = protocol.deepCopy();
        if (payload.size() != 1 || !payload.get(0).isJsonObject()) {
            throw new IllegalArgumentException("RIDES protocol must contain one protocol object");
        }

        JsonObject protocolObject = payload.get(0).getAsJsonObject();
        // addProperty replaces any existing protocol_id value.
        protocolObject.addProperty("protocol_id", protocolId);
        protocolObject.remove("project_id");
        protocolObject.remove("macro_id");
        return payload;
    }
}
