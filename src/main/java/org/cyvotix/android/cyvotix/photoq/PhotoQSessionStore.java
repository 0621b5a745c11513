/*
 * Persists the sign-in email, the user and session IDs, and a capped transcript in private
 * SharedPreferences. Messages are stored as one Gson JSON string. Writes use apply, which updates
 * memory at once and saves to disk in the background. hasSession requires both IDs to be
 * non-empty.
 */
package org.cyvotix.android.cyvotix.photoq;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** Stores the PhotoQ session identifiers and the recent messages. */
public final class PhotoQSessionStore {
  private static final String PREFS = "photoq_native";
  private static final String EMAIL = "email";
  private static final String USER_ID = "user_id";
  private static final String SESSION_ID = "session_id";
  private static final String MESSAGES = "messages";
  private static final int MAX_MESSAGES = 40;

  private final SharedPreferences preferences;
  private final Gson gson = new Gson();

  public PhotoQSessionStore(Context context) {
    preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public boolean hasSession() {
    return !getUserId().isEmpty() && !getSessionId().isEmpty();
  }

  public String getEmail() { return preferences.getString(EMAIL, ""); }
  public String getUserId() { return preferences.getString(USER_ID, ""); }
  public String getSessionId() { return preferences.getString(SESSION_ID, ""); }

  /**
   * session must be non-null. The email is only trimmed here, unlike the lower-cased form sent in
   * request bodies.
   */
  public void saveSession(String email, PhotoQApiClient.Session session) {
    preferences.edit()
        .putString(EMAIL, email == null ? "" : email.trim())
        .putString(USER_ID, session.userId)
        .putString(SESSION_ID, session.sessionId)
        .apply();
  }

  public List<PhotoQMessage> loadMessages() {
    String json = preferences.getString(MESSAGES, "[]");
    Type type = new TypeToken<ArrayList<PhotoQMessage>>() {}.getType();
    try {
      // Unparseable JSON falls to the catch and a stored "null" yields null; both return an empty,
      // mutable list.
      List<PhotoQMessage> messages = gson.fromJson(json, type);
      return messages == null ? new ArrayList<>() : messages;
    } catch (RuntimeException error) {
      return new ArrayList<>();
    }
  }

  public void saveMessages(List<PhotoQMessage> messages) {
    // Keeps only the newest MAX_MESSAGES. For example, 55 messages give first = 15, so indices 15
    // to 54 are saved. The subList view is copied into an ArrayList before serializing.
    int first = Math.max(0, messages.size() - MAX_MESSAGES);
    preferences.edit().putString(
        MESSAGES, gson.toJson(new ArrayList<>(messages.subList(first, messages.size()))))
        .apply();
  }

  public void clear() {
    // Removes every key, including the email, so hasSession turns false and the saved history is
    // gone.
    preferences.edit().clear().apply();
  }
}
