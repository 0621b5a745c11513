/*
 * Holds a one-time-password challenge reply: status, challenge id, email, notice and three
 * whole-number timing fields. Gson fills the fields through the no-argument constructor, and they
 * are read back only through getters.
 */
package org.cyvotix.android.cyvotix.web.response;

import com.google.gson.annotations.SerializedName;

public final class OtpChallengeResponse {
  @SerializedName("status")
  private String status;
  @SerializedName("challenge_id")
  private String challengeId;
  @SerializedName("email")
  private String email;
  /**
   * The three int fields stay 0 when their keys are absent from the JSON.
   */
  @SerializedName("expires_in")
  private int expiresIn;
  @SerializedName("resend_after")
  private int resendAfter;
  @SerializedName("retry_after")
  private int retryAfter;
  @SerializedName("notice")
  private String notice;

  public OtpChallengeResponse() {
  }

  public String getStatus() {
    return status;
  }

  public String getChallengeId() {
    return challengeId;
  }

  public String getEmail() {
    return email;
  }

  public int getExpiresIn() {
    return expiresIn;
  }

  public int getResendAfter() {
    return resendAfter;
  }

  public int getRetryAfter() {
    return retryAfter;
  }

  public String getNotice() {
    return notice;
  }
}
