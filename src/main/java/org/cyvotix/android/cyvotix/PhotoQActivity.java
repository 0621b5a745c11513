/*
 * Runs a chat screen gated by a one-time passcode: the user enters an email, receives a code,
 * verifies it and then exchanges messages with a remote assistant. PhotoQApiClient makes the
 * network calls and reports back through callbacks that are moved onto the UI thread.
 * PhotoQSessionStore keeps the session, the email and the message history across launches. One
 * busy flag, shared by the auth and chat steps, blocks overlapping requests. onCreate binds views
 * before loading messages and wiring buttons, then chooses the chat or the email step depending on
 * whether a stored session exists.
 */
package org.cyvotix.android.cyvotix;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.cyvotix.android.cyvotix.model.User;
import org.cyvotix.android.cyvotix.photoq.PhotoQApiClient;
import org.cyvotix.android.cyvotix.photoq.PhotoQMessage;
import org.cyvotix.android.cyvotix.photoq.PhotoQMessageAdapter;
import org.cyvotix.android.cyvotix.photoq.PhotoQSessionStore;

public final class PhotoQActivity extends AppCompatActivity {

    /**
     * Resend stays disabled for 60 seconds after each successful code request. The menu ID only
     * needs to differ from the home ID it is checked alongside.
     */
    private static final long RESEND_COOLDOWN_MS = 60_000L;
    private static final int MENU_SIGN_OUT = 1001;

    /**
     * The adapter is built over this same list, so each change here must be followed by the
     * matching notify call and, for persistence, a save to the store.
     */
    private final List<PhotoQMessage> messages = new ArrayList<>();
    private PhotoQApiClient api;
    private PhotoQSessionStore store;
    private PhotoQMessageAdapter adapter;

    private ScrollView authPanel;
    private LinearLayout chatPanel;
    private LinearLayout emailGroup;
    private LinearLayout otpGroup;
    private EditText emailInput;
    private EditText otpInput;
    private EditText messageInput;
    private TextView otpInstructions;
    private TextView authError;
    private ProgressBar authProgress;
    private Button requestOtpButton;
    private Button verifyOtpButton;
    private Button resendButton;
    private ImageButton sendButton;
    private View thinkingRow;
    private RecyclerView messageList;

    /**
     * Non-null while a resend cooldown is counting down; setAuthBusy reads it to keep resend
     * disabled.
     */
    private CountDownTimer resendTimer;
    /**
     * One flag serves both flows. It is set by setAuthBusy and setChatBusy and checked by
     * requestOtpFor and sendMessage, so taps are ignored while a request is in flight.
     */
    private boolean busy;
    /**
     * The email the latest code was requested for. Resend and verification both use it rather than
     * re-reading the input field.
     */
    private String pendingEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoq);

        Toolbar toolbar = findViewById(R.id.toolbar_photoq);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.photoq_title);
            getSupportActionBar().setSubtitle(R.string.photoq_subtitle);
        }

        api = new PhotoQApiClient("https://api.chat-backend.example");
        store = new PhotoQSessionStore(this);
        bindViews();
        configureMessages();
        configureActions();
        prefillEmail();

        // Resumes straight into chat when a session was saved earlier; otherwise starts the
        // passcode flow.
        if (store.hasSession()) {
            showChat();
        } else {
            showEmailEntry();
        }
    }

    private void bindViews() {
        authPanel = findViewById(R.id.photoq_auth_panel);
        chatPanel = findViewById(R.id.photoq_chat_panel);
        emailGroup = findViewById(R.id.photoq_email_group);
        otpGroup = findViewById(R.id.photoq_otp_group);
        emailInput = findViewById(R.id.photoq_email);
        otpInput = findViewById(R.id.photoq_otp);
        messageInput = findViewById(R.id.photoq_input);
        otpInstructions = findViewById(R.id.photoq_otp_instructions);
        authError = findViewById(R.id.photoq_auth_error);
        authProgress = findViewById(R.id.photoq_auth_progress);
        requestOtpButton = findViewById(R.id.photoq_request_otp);
        verifyOtpButton = findViewById(R.id.photoq_verify_otp);
        resendButton = findViewById(R.id.photoq_resend_otp);
        sendButton = findViewById(R.id.photoq_send);
        thinkingRow = findViewById(R.id.photoq_thinking_row);
        messageList = findViewById(R.id.photoq_messages);
    }

    /**
     * Loads the persisted history before the adapter exists, so the first layout already shows it;
     * stackFromEnd keeps the newest messages at the bottom.
     */
    private void configureMessages() {
        messages.addAll(store.loadMessages());
        adapter = new PhotoQMessageAdapter(messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(adapter);
    }

    private void configureActions() {
        requestOtpButton.setOnClickListener(v -> requestOtp());
        verifyOtpButton.setOnClickListener(v -> verifyOtp());
        resendButton.setOnClickListener(v -> requestOtpFor(pendingEmail, true));
        findViewById(R.id.photoq_change_email).setOnClickListener(v -> showEmailEntry());
        sendButton.setOnClickListener(v -> sendMessage());
    }

    /**
     * Prefers the email saved with the last session and falls back to the logged-in account's
     * email when the stored value is empty.
     */
    private void prefillEmail() {
        String saved = store.getEmail();
        if (saved.isEmpty()) {
            User user = App.getInstance().getLoggedInUser();
            if (user != null && user.getEmail() != null) saved = user.getEmail();
        }
        emailInput.setText(saved);
    }

    /**
     * Rejects blank or malformed addresses before any network call, so only a valid address
     * becomes pendingEmail.
     */
    private void requestOtp() {
        String email = emailInput.getText().toString().trim();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showAuthError(getString(R.string.photoq_email_required));
            return;
        }
        pendingEmail = email;
        requestOtpFor(email, false);
    }

    /**
     * Shared by the first request and by resend, and returns silently while busy or with no email.
     * On success it switches to the code step and restarts the cooldown. On failure it shows the
     * server's message and leaves the current step on screen.
     */
    private void requestOtpFor(String email, boolean resend) {
        if (busy || email.isEmpty()) return;
        setAuthBusy(true);
        hideAuthError();
        api.requestOtp(email, new PhotoQApiClient.ResultCallback<Void>() {
            @Override public void onSuccess(Void result) {
                runOnUiThread(() -> {
                    setAuthBusy(false);
                    pendingEmail = email;
                    showOtpEntry();
                    startResendCooldown();
                    if (resend) Toast.makeText(PhotoQActivity.this, R.string.otp_resent, Toast.LENGTH_SHORT).show();
                });
            }

            @Override public void onError(int statusCode, String message) {
                runOnUiThread(() -> {
                    setAuthBusy(false);
                    showAuthError(message);
                });
            }
        });
    }

    /**
     * Sends the code together with pendingEmail. A successful result is saved as the session
     * before the chat is shown, so a later launch can skip sign-in.
     */
    private void verifyOtp() {
        String code = otpInput.getText().toString().trim();
        if (code.isEmpty()) {
            showAuthError(getString(R.string.photoq_code_required));
            return;
        }
        setAuthBusy(true);
        hideAuthError();
        api.validateOtp(pendingEmail, code, new PhotoQApiClient.ResultCallback<PhotoQApiClient.Session>() {
            @Override public void onSuccess(PhotoQApiClient.Session result) {
                runOnUiThread(() -> {
                    store.saveSession(pendingEmail, result);
                    setAuthBusy(false);
                    otpInput.setText("");
                    showChat();
                });
            }

            @Override public void onError(int statusCode, String message) {
                runOnUiThread(() -> {
                    setAuthBusy(false);
                    showAuthError(message);
                });
            }
        });
    }

    private void sendMessage() {
        String outgoing = messageInput.getText().toString().trim();
        if (busy || outgoing.isEmpty()) return;
        // The history is copied before the new user message is appended, so the request carries
        // the prior turns plus the outgoing text separately, not the text twice.
        List<PhotoQMessage> priorMessages = new ArrayList<>(messages);
        addMessage(new PhotoQMessage(PhotoQMessage.Role.USER, outgoing));
        messageInput.setText("");
        hideKeyboard();
        setChatBusy(true);

        api.chat(store.getUserId(), store.getSessionId(), outgoing, priorMessages, new PhotoQApiClient.ResultCallback<String>() {
            @Override public void onSuccess(String result) {
                runOnUiThread(() -> {
                    setChatBusy(false);
                    addMessage(new PhotoQMessage(PhotoQMessage.Role.ASSISTANT, result.trim()));
                });
            }

            @Override public void onError(int statusCode, String message) {
                runOnUiThread(() -> {
                    setChatBusy(false);
                    // A 401 wipes the stored session and the history and sends the user back to
                    // email entry. Any other error is shown, and saved, as a system message in the
                    // conversation.
                    if (statusCode == 401) {
                        store.clear();
                        messages.clear();
                        adapter.notifyDataSetChanged();
                        showEmailEntry();
                        showAuthError("Your PhotoQ session expired. Request a new passcode to continue.");
                    } else {
                        addMessage(new PhotoQMessage(PhotoQMessage.Role.SYSTEM, message));
                    }
                });
            }
        });
    }

    /**
     * Appends the message, updates only the new row, writes the whole list back to the store and
     * scrolls to it. Every message shown passes through here, so the display and the saved history
     * stay in step.
     */
    private void addMessage(PhotoQMessage message) {
        messages.add(message);
        adapter.notifyItemInserted(messages.size() - 1);
        store.saveMessages(messages);
        messageList.scrollToPosition(messages.size() - 1);
    }

    /**
     * Switching the panels also refreshes the options menu, which offers sign-out only while a
     * session exists.
     */
    private void showEmailEntry() {
        authPanel.setVisibility(View.VISIBLE);
        chatPanel.setVisibility(View.GONE);
        emailGroup.setVisibility(View.VISIBLE);
        otpGroup.setVisibility(View.GONE);
        hideAuthError();
        invalidateOptionsMenu();
    }

    private void showOtpEntry() {
        authPanel.setVisibility(View.VISIBLE);
        chatPanel.setVisibility(View.GONE);
        emailGroup.setVisibility(View.GONE);
        otpGroup.setVisibility(View.VISIBLE);
        otpInstructions.setText(getString(R.string.photoq_code_sent, pendingEmail));
        otpInput.requestFocus();
    }

    /**
     * An empty history gets a welcome message, stored like any other, so it appears once per fresh
     * conversation.
     */
    private void showChat() {
        authPanel.setVisibility(View.GONE);
        chatPanel.setVisibility(View.VISIBLE);
        if (messages.isEmpty()) {
            addMessage(new PhotoQMessage(PhotoQMessage.Role.ASSISTANT, getString(R.string.photoq_welcome)));
        } else {
            messageList.scrollToPosition(messages.size() - 1);
        }
        invalidateOptionsMenu();
    }

    /**
     * Resend is re-enabled only when no request is running and the cooldown has ended.
     */
    private void setAuthBusy(boolean value) {
        busy = value;
        authProgress.setVisibility(value ? View.VISIBLE : View.GONE);
        requestOtpButton.setEnabled(!value);
        verifyOtpButton.setEnabled(!value);
        resendButton.setEnabled(!value && resendTimer == null);
    }

    private void setChatBusy(boolean value) {
        busy = value;
        thinkingRow.setVisibility(value ? View.VISIBLE : View.GONE);
        sendButton.setEnabled(!value);
        messageInput.setEnabled(!value);
        // Math.max keeps the position at 0 for an empty list instead of -1.
        if (value) messageList.scrollToPosition(Math.max(0, messages.size() - 1));
    }

    private void showAuthError(String message) {
        authError.setText(message);
        authError.setVisibility(View.VISIBLE);
    }

    private void hideAuthError() {
        authError.setVisibility(View.GONE);
    }

    /**
     * Replaces any running timer, then ticks each second with the whole seconds left; for example,
     * 42,500 ms remaining shows the label followed by "(42)". At the end the button returns to its
     * plain label and is enabled unless a request is running.
     */
    private void startResendCooldown() {
        if (resendTimer != null) resendTimer.cancel();
        resendButton.setEnabled(false);
        resendTimer = new CountDownTimer(RESEND_COOLDOWN_MS, 1000L) {
            @Override public void onTick(long millisUntilFinished) {
                resendButton.setText(getString(R.string.photoq_resend) + " (" + (millisUntilFinished / 1000L) + ")");
            }

            @Override public void onFinish() {
                resendTimer = null;
                resendButton.setText(R.string.photoq_resend);
                resendButton.setEnabled(!busy);
            }
        }.start();
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (manager != null && focus != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The store check guards against the menu being built before onCreate has created the
        // store.
        if (store != null && store.hasSession()) {
            menu.add(Menu.NONE, MENU_SIGN_OUT, Menu.NONE, R.string.photoq_sign_out)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Sign-out clears the session, the history and the list. It then refills the email field
        // from the cleared store, or from the logged-in account, before returning to email entry.
        if (item.getItemId() == MENU_SIGN_OUT) {
            store.clear();
            messages.clear();
            adapter.notifyDataSetChanged();
            prefillEmail();
            showEmailEntry();
            Toast.makeText(this, R.string.photoq_signed_out, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the cooldown so no tick touches the button after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (resendTimer != null) resendTimer.cancel();
        super.onDestroy();
    }
}
