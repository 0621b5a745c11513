/*
 * Sends PhotoQ's three requests asynchronously over OkHttp, taking URLs and JSON bodies from
 * PhotoQApiContract and routing every call through postJson. postJson reads the whole response
 * body as a string. requestOtp discards that string, validateOtp parses it into a Session, and
 * chat passes it through unchanged. Results arrive on OkHttp's background callback thread. Status
 * 0 marks a network, read or parse failure; any other status is the HTTP code.
 */
package org.cyvotix.android.cyvotix.photoq;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Implements PhotoQ's sign-in and chat requests. */
public final class PhotoQApiClient {
  /**
   * Each request ends in exactly one call to onSuccess or onError; status is either 0 or the HTTP
   * code of an unsuccessful response.
   */
  public interface ResultCallback<T> {
    void onSuccess(T value);
    void onError(int status, String message);
  }

  public static final class Session {
    public final String userId;
    public final String sessionId;
    Session(String userId, String sessionId) {
      this.userId = userId;
      this.sessionId = sessionId;
    }
  }

  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  private final String baseUrl;
  private final OkHttpClient client;

  public PhotoQApiClient(String baseUrl) {
    this.baseUrl = baseUrl;
    // The read timeout is the longest of the three at 45 s, so a slow reply may pause that long
    // between bytes before the call fails.
    this.client = new OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build();
  }

  public void requestOtp(String email, ResultCallback<Void> callback) {
    postJson(PhotoQApiContract.requestOtpUrl(baseUrl), PhotoQApiContract.requestOtpBody(email),
        "application/json", new ResultCallback<String>() {
          @Override public void onSuccess(String ignored) { callback.onSuccess(null); }
          @Override public void onError(int status, String message) { callback.onError(status, message); }
        });
  }

  public void validateOtp(String email, String otp, ResultCallback<Session> callback) {
    postJson(PhotoQApiContract.validateOtpUrl(baseUrl), PhotoQApiContract.validateOtpBody(email, otp),
        "application/json", new ResultCallback<String>() {
          @Override public void onSuccess(String body) {
            try {
              JsonObject json = JsonParser.parseString(body).getAsJsonObject();
              String userId = json.get("user_id").getAsString();
              String sessionId = json.get("session_id").getAsString();
              // A missing key makes get return null, and getAsString then throws; a JSON null
              // throws too. Empty IDs are rejected here, so all of these cases reach the catch
              // below as one invalid-response error.
              if (userId.isEmpty() || sessionId.isEmpty()) throw new IllegalStateException();
              callback.onSuccess(new Session(userId, sessionId));
            } catch (RuntimeException error) {
              callback.onError(0, "PhotoQ returned an invalid sign-in response.");
            }
          }
          @Override public void onError(int status, String message) { callback.onError(status, message); }
        });
  }

  public void chat(
      String userId,
      String sessionId,
      String input,
      List<PhotoQMessage> context,
      ResultCallback<String> callback) {
    // Because the Accept header is text/plain, the success body is delivered unparsed as the reply
    // text.
    postJson(PhotoQApiContract.chatUrl(baseUrl),
        PhotoQApiContract.chatBody(userId, sessionId, input, context), "text/plain", callback);
  }

  private void postJson(
      String url,
      String body,
      String accept,
      ResultCallback<String> callback) {
    Request request = new Request.Builder()
        .url(url)
        .header("Accept", accept)
        .post(RequestBody.create(body, JSON))
        .build();
    // enqueue returns immediately, and the caller's callback runs later on OkHttp's dispatcher
    // thread.
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException error) {
        callback.onError(0, "Unable to contact PhotoQ. Check your connection and try again.");
      }

      @Override public void onResponse(Call call, Response response) {
        // Try-with-resources closes the response on every path, including when a callback throws,
        // which releases the connection.
        try (Response ignored = response) {
          String read = response.body() == null ? "" : response.body().string();
          if (response.isSuccessful()) callback.onSuccess(read);
          else callback.onError(response.code(), errorMessage(read, response.code()));
        } catch (IOException error) {
          callback.onError(0, "Unable to read the PhotoQ response.");
        }
      }
    });
  }

  /**
   * Prefers "detail", then "message"; otherwise it uses the trimmed raw body. For example, a 503
   * with an empty body, or with a body of 240 or more characters, yields "PhotoQ request failed
   * (503).". A plain-text or array body fails getAsJsonObject and falls through the catch to the
   * same rule.
   */
  private String errorMessage(String body, int status) {
    try {
      JsonObject json = JsonParser.parseString(body).getAsJsonObject();
      if (json.has("detail")) return json.get("detail").getAsString();
      if (json.has("message")) return json.get("message").getAsString();
    } catch (RuntimeException ignored) {
    }
    return body.trim().isEmpty() || body.length() >= 240 ? "PhotoQ request failed (" + status + ")." : body.trim();
  }
}
