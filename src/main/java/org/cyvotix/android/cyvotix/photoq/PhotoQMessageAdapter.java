/*
 * RecyclerView adapter over the caller's list, kept by reference without a copy, so the caller
 * must notify the adapter after changing the list. The view type picks one of three layouts by
 * role. Assistant text is rendered from Markdown to HTML with tappable links, while user and
 * system text is shown as plain text. A copy button, where the layout has one, puts the message's
 * raw text on the clipboard.
 */
package org.cyvotix.android.cyvotix.photoq;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.cyvotix.android.cyvotix.R;

public final class PhotoQMessageAdapter
    extends RecyclerView.Adapter<PhotoQMessageAdapter.Holder> {
  private final List<PhotoQMessage> messages;

  public PhotoQMessageAdapter(List<PhotoQMessage> messages) {
    this.messages = messages;
  }

  @Override public int getItemViewType(int position) {
    PhotoQMessage.Role role = messages.get(position).getRole();
    // Codes are 0 for ASSISTANT, 1 for USER and 2 for SYSTEM; onCreateViewHolder must map the same
    // numbers to layouts.
    return role == PhotoQMessage.Role.USER ? 1 : role == PhotoQMessage.Role.SYSTEM ? 2 : 0;
  }

  @NonNull @Override
  public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
    int layout = type == 1
        ? R.layout.item_photoq_message_user
        : type == 2 ? R.layout.item_photoq_message_system : R.layout.item_photoq_message_assistant;
    return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onBindViewHolder(@NonNull Holder holder, int position) {
    PhotoQMessage message = messages.get(position);
    if (message.getRole() == PhotoQMessage.Role.ASSISTANT) {
      String html = PhotoQMarkdown.toHtml(message.getText());
      // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices use the one-argument
      // form.
      holder.text.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
          ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
      // Holders are pooled per view type, so a holder that gets this movement method only ever
      // shows assistant messages.
      holder.text.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      holder.text.setText(message.getText());
    }
    // copy is null when the inflated layout has no copy button. Each bind replaces the listener,
    // so it always copies the message currently shown.
    if (holder.copy != null) holder.copy.setOnClickListener(view -> copy(view.getContext(), message.getText()));
  }

  @Override public int getItemCount() { return messages.size(); }

  private void copy(Context context, String text) {
    ClipboardManager clipboard =
        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    // Copies the stored Markdown source, not the rendered text.
    clipboard.setPrimaryClip(ClipData.newPlainText("PhotoQ response", text));
    Toast.makeText(context, R.string.photoq_copied, Toast.LENGTH_SHORT).show();
  }

  static final class Holder extends RecyclerView.ViewHolder {
    final TextView text;
    final ImageButton copy;

    Holder(@NonNull View itemView) {
      super(itemView);
      text = itemView.findViewById(R.id.photoq_message_text);
      // findViewById returns null when the layout lacks this id, which the null check in
      // onBindViewHolder relies on.
      copy = itemView.findViewById(R.id.photoq_message_copy);
    }
  }
}
