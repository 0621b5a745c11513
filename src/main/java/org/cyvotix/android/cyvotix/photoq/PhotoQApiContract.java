/*
 * Pure static helpers that build the endpoint URLs and JSON request bodies. The base URL loses its
 * trailing slashes, so the fixed paths join without doubling them. Emails are trimmed and
 * lower-cased, so both sign-in requests send the same form of the address.
 */
package org.cyvotix.android.cyvotix.photoq;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** URLs and JSON bodies for the PhotoQ account and chat requests. */
public final class PhotoQApiContract {
  private PhotoQApiContract() {}

  public static String requestOtpUrl(String baseUrl) {
    return normalizeBaseUrl(baseUrl) + "/api/v1/auth/request-otp";
  }

  public static String validateOtpUrl(String baseUrl) {
    return normalizeBaseUrl(baseUrl) + "/api/v1/auth/validate-otp";
  }

  public static String chatUrl(String baseUrl) {
    return normalizeBaseUrl(baseUrl) + "/api/v1/chat";
  }

  public static String requestOtpBody(String email) {
    JsonObject json = new JsonObject();
    json.addProperty("email", normalizeEmail(email));
    return json.toString();
  }

  public static String validateOtpBody(String email, String otp) {
    JsonObject json = new JsonObject();
    json.addProperty("email", normalizeEmail(email));
    json.addProperty("otp", otp == null ? "" : otp.trim());
    return json.toString();
  }

  public static String chatBody(
      String userId,
      String sessionId,
      String input,
      List<PhotoQMessage> transcript) {
    JsonObject json = new JsonObject();
    json.addProperty("user_id", userId);
    json.addProperty("session_id", sessionId);
    json.addProperty("input", input == null ? "" : input.trim());
    List<PhotoQMessage> source = transcript == null ? Collections.emptyList() : transcript;
    // Only the last four messages are sent as context, without system messages.
    int firstContext = Math.max(0, source.size() - 4);
    JsonArray context = new JsonArray();
    for (int i = firstContext; i < source.size(); i++) {
      PhotoQMessage message = source.get(i);
      if (message.getRole() == PhotoQMessage.Role.SYSTEM) continue;
      JsonObject item = new JsonObject();
      item.addProperty("sender", message.getSender());
      item.addProperty("text", message.getText());
      context.add(item);
    }
    json.add("context", context);
    return json.toString();
  }

  private static String normalizeBaseUrl(String baseUrl) {
    if (baseUrl == null) return "";
    return baseUrl.trim().replaceAll("/+$", "");
  }

  private static String normalizeEmail(String email) {
    // Locale.US keeps lower-casing independent of the device language, such as Turkish dotless-i
    // rules.
    return email == null ? "" : email.trim().toLowerCase(Locale.US);
  }
}
