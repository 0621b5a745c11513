/*
 * Drives PhotoQActivity against a chat server started for the test. It covers email sign-in with a
 * one-time code, a question answered in markdown, history kept across activity instances, copying
 * a reply, a session lost when the server restarts, and sign-out. signedIn reads the code from the
 * server log instead of guessing it. Each test sets a user with the same email on App first, since
 * the email field is filled in from the logged-in user.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.cyvotix.android.cyvotix.host.Host;
import org.cyvotix.android.cyvotix.host.ServerProcess;
import org.cyvotix.android.cyvotix.model.User;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The PhotoQ assistant against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoQTest {

    /**
     * Has to match the user email each test sets and the text searched for in the server log.
     */
    static final String EMAIL = "ada@cyvotix.example";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Host signedIn(java.io.File folder) throws Exception {
        Host host = Host.start(folder, true);
        host.tap("photoq_request_otp");
        host.waitFor(1500);
        // The server logs each code it sends. The first match is used.
        Matcher code = Pattern.compile("PhotoQ one-time code for " + EMAIL + ": (\\d+)").matcher(host.serverLog());
        assertTrue(code.find());
        host.type("photoq_otp", code.group(1));
        host.tap("photoq_verify_otp");
        host.waitFor(1500);
        return host;
    }

    static void send(Host host, String text) throws Exception {
        host.type("photoq_input", text);
        // The send view is clicked with no wait, so callers can check the thinking row while the
        // reply is still pending.
        host.view("photoq_send").performClick();
    }

    @Test
    public void signInWithTheEmailAndTheOneTimeCode() throws Exception {
        ((App) RuntimeEnvironment.getApplication()).setUser(App.GSON.fromJson("{\"id\":5,\"email\":\"" + EMAIL + "\"}", User.class));
        Host host = Host.start(folder.getRoot(), true);
        assertEquals("prefilled from the logged-in user", EMAIL, ((EditText) host.view("photoq_email")).getText().toString());
        // An email with nothing after the @ is refused before any request, with the required-email
        // message.
        host.type("photoq_email", "ada@");
        host.tap("photoq_request_otp");
        assertEquals(host.activity.getString(R.string.photoq_email_required), ((TextView) host.view("photoq_auth_error")).getText().toString());

        host.type("photoq_email", EMAIL);
        host.tap("photoq_request_otp");
        host.waitFor(1500);
        assertTrue(host.shown(), host.shown().contains("We sent a sign-in code to " + EMAIL));
        // A resend countdown shows once the code has been sent.
        assertTrue(host.shown(), host.shown().contains("Resend code ("));
        // A wrong code gives the invalid-or-expired message, and the real code from the log still
        // signs in afterwards.
        host.type("photoq_otp", "000000x");
        host.tap("photoq_verify_otp");
        host.waitFor(1500);
        assertEquals("The code is not valid or has expired.", ((TextView) host.view("photoq_auth_error")).getText().toString());

        Matcher code = Pattern.compile("for " + EMAIL + ": (\\d+)").matcher(host.serverLog());
        assertTrue(code.find());
        host.type("photoq_otp", code.group(1));
        host.tap("photoq_verify_otp");
        host.waitFor(1500);
        assertTrue(host.view("photoq_chat_panel").isShown());
        // A successful sign-in switches to the chat panel with the welcome text.
        assertTrue(host.shown().contains(host.activity.getString(R.string.photoq_welcome)));
    }

    @Test
    public void aMessageIsAnsweredInMarkdownAndTheHistoryIsKept() throws Exception {
        ((App) RuntimeEnvironment.getApplication()).setUser(App.GSON.fromJson("{\"id\":5,\"email\":\"" + EMAIL + "\"}", User.class));
        Host host = signedIn(folder.getRoot());
        send(host, "What does Phi2 tell me?");
        // The thinking row shows while the reply is pending and is gone once it arrives.
        assertTrue(host.view("photoq_thinking_row").isShown());
        host.waitFor(1500);
        assertFalse(host.activity.findViewById(R.id.photoq_thinking_row).isShown());
        String shown = host.shown();
        assertTrue(shown, shown.contains("About your question"));
        assertTrue(shown, shown.contains("You asked: What does Phi2 tell me?"));
        RecyclerView messages = host.activity.findViewById(R.id.photoq_messages);
        // Three rows after one exchange: the welcome, the question and the markdown answer.
        assertEquals(3, messages.getAdapter().getItemCount());

        // A new PhotoQActivity shows the same three rows, so the history outlives the activity
        // instance.
        PhotoQActivity restarted = Robolectric.buildActivity(PhotoQActivity.class).setup().get();
        assertEquals(3, ((RecyclerView) restarted.findViewById(R.id.photoq_messages)).getAdapter().getItemCount());
    }

    @Test
    public void copySignOutAndAnExpiredSession() throws Exception {
        ((App) RuntimeEnvironment.getApplication()).setUser(App.GSON.fromJson("{\"id\":5,\"email\":\"" + EMAIL + "\"}", User.class));
        Host host = signedIn(folder.getRoot());
        send(host, "How is SPAD measured?");
        host.waitFor(1500);
        RecyclerView messages = host.activity.findViewById(R.id.photoq_messages);
        // Position 2 is the answer. Its copy button puts the raw markdown on the clipboard,
        // heading marks included.
        messages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.photoq_message_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("## About your question"));

        // the chat server forgets its sessions when it restarts
        ServerProcess.startChatServer(folder.getRoot());
        // The next message finds the old session unknown. The screen returns to the email step
        // with the expired message.
        send(host, "And Phi2?");
        host.waitFor(1500);
        assertTrue(host.view("photoq_email_group").isShown());
        assertTrue(host.shown().contains("Your PhotoQ session expired."));

        // Signing in again starts a new Host on the same folder.
        host = signedIn(folder.getRoot());
        // This toolbar item leads back to the email step and removes the stored session id, as the
        // two checks below show.
        host.activity.onOptionsItemSelected(((Toolbar) host.activity.findViewById(R.id.toolbar_photoq)).getMenu().findItem(1001));
        host.waitFor(300);
        assertTrue(host.view("photoq_email_group").isShown());
        // The session id lives in the photoq_native preferences, and signing out removes it.
        assertFalse(host.activity.getSharedPreferences("photoq_native", Context.MODE_PRIVATE).contains("session_id"));
    }
}
