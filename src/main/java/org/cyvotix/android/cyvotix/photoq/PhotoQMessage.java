/*
 * Immutable conversation entry with null text stored as "". getSender maps every role except USER,
 * SYSTEM included, to "assistant"; chatBody skips SYSTEM entries before it asks for a sender.
 */
package org.cyvotix.android.cyvotix.photoq;

/** One PhotoQ conversation entry. */
public final class PhotoQMessage {
  public enum Role { USER, ASSISTANT, SYSTEM }

  private final Role role;
  private final String text;

  public PhotoQMessage(Role role, String text) {
    this.role = role;
    this.text = text == null ? "" : text;
  }

  public Role getRole() { return role; }
  public String getText() { return text; }
  public String getSender() { return role == Role.USER ? "user" : "assistant"; }
}
