/*
 * Builds the endpoint URLs and JSON request bodies for an email-and-password login, followed by a
 * one-time-code check or resend keyed by a challenge ID. Null inputs become empty strings rather
 * than being omitted, and every body is serialized with App.GSON.
 */
package org.cyvotix.android.cyvotix;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class OtpAuthRequest {

    private static final String AUTH_PATH = "/api/v5/auth/";

    private OtpAuthRequest() {
    }

    public static String loginUrl(Configuration configuration) {
        return url(configuration, "login");
    }

    public static String verifyUrl(Configuration configuration) {
        return url(configuration, "verify");
    }

    public static String resendUrl(Configuration configuration) {
        return url(configuration, "resend");
    }

    /**
     * Produces {"user":{"email":...,"password":...}}; the email is trimmed, but the password is
     * sent exactly as given.
     */
    public static String loginBody(String email, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email == null ? "" : email.trim());
        user.addProperty("password", password == null ? "" : password);
        JsonObject body = new JsonObject();
        body.add("user", user);
        return App.GSON.toJson(body);
    }

    public static String verifyBody(String challengeId, String otp) {
        JsonObject body = challengeBody(challengeId);
        // Codes are trimmed and upper-cased under Locale.US, so " ab12 " is sent as "AB12"
        // whatever the device language.
        body.addProperty("otp", otp == null ? "" : otp.trim().toUpperCase(Locale.US));
        return App.GSON.toJson(body);
    }

    public static String resendBody(String challengeId) {
        return App.GSON.toJson(challengeBody(challengeId));
    }

    private static JsonObject challengeBody(String challengeId) {
        JsonObject body = new JsonObject();
        body.addProperty("challenge_id", challengeId == null ? "" : challengeId);
        return body;
    }

    /**
     * Example: a base ending in "//" is cut back to no trailing slash, so the "verify" endpoint
     * yields the base followed by "/api/v5/auth/verify".
     */
    private static String url(Configuration configuration, String endpoint) {
        String base = configuration.getBaseUrl();
        // Strip trailing slashes so the path is joined cleanly
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + AUTH_PATH + endpoint;
    }
}
