/*
 * Drives the Bluetooth drop-down against SimulatedMultispeq. It checks three things: what reaches
 * the screen, what App stores as the MultispeqDevice, and what the simulated instrument logs as
 * received. Three tests start from connected, which runs scan, taps the instrument row and accepts
 * the pairing. feed skips the UI and pushes raw bytes into App.onBtDataRead with a recording
 * IJsonCallback. That lets the test check how replies are split into JSON, checksum errors and
 * malformed text without an activity. Each test gets a fresh TemporaryFolder.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.cyvotix.android.cyvotix.bluetooth.BluetoothEngine;
import org.cyvotix.android.cyvotix.host.Host;
import org.cyvotix.android.cyvotix.host.SimulatedMultispeq;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.cyvotix.android.cyvotix.screens.Screen;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The Bluetooth drop-down with the simulated MultispeQ, joined to the app as at run time. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothInstrumentTest {

    /**
     * The scan-list row text for the simulated instrument. The scan assertion, connected and the
     * rescan step all match on it, so it has to follow how the row is rendered.
     */
    static final String ROW = "Near | ID ...21:8A";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void scan(Host host) throws Exception {
        // The instrument is put in range before the scan starts, so its row can appear in the
        // list.
        host.instrumentInRange(host.activity.getFilesDir(), true);
        host.activity.onOptionsItemSelected(((MainActivity) host.activity).getMenuItem(R.id.action_multispeq));
        host.waitFor(500);
        host.tap("bt_bt_scan");
        // Accepts the permission prompt that the scan raises.
        host.tapText("Allow");
        // Leaves time for the row to appear before callers look for it.
        host.waitFor(1500);
    }

    /** Scans, taps the instrument, accepts the pairing and waits for the info reply. */
    static Host connected(java.io.File folder) throws Exception {
        Host host = Host.start(folder, false);
        scan(host);
        // Continue accepts the pairing. The 4000 wait covers the connection and the info exchange
        // that the connect test then checks on screen.
        host.tapText(ROW);
        host.tapText("Continue");
        host.waitFor(4000);
        return host;
    }

    @Test
    public void scanListsTheNearbyInstrumentUntilStopped() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        scan(host);
        // The shown text is passed as the message, so a failure prints the whole screen.
        assertTrue(host.shown(), host.shown().contains(ROW));
        // A fresh folder has no stored instrument, so the known list is empty.
        assertTrue(host.shown().contains("Known Devices (0)"));
        host.tapText("Stop Scan");
        host.waitFor(500);
        // Stopping the scan removes the scanning label.
        assertFalse(host.shown().contains("Scanning ..."));
    }

    @Test
    public void connectPairsAsksForInfoShowsItAndReconnectsOnResume() throws Exception {
        Host host = connected(folder.getRoot());
        // The simulated instrument's info reply is rendered as three lines.
        assertTrue(host.shown(), host.shown().contains("DEVICE-ID: 66:4F:21:8A\nVERSION: 2\nFIRMWARE: 2.345"));
        ImageView battery = host.activity.findViewById(R.id.iv_battery);
        // The battery icon is checked by the drawable resource it was built from, which the shadow
        // records.
        assertEquals(R.drawable.ic_bat_80, shadowOf(battery.getDrawable()).getCreatedFromResId());
        MultispeqDevice stored = ((App) host.activity.getApplication()).getMultispeqDevice();
        assertEquals(SimulatedMultispeq.ADDRESS, stored.getMacAddress());
        // The log holds every command the instrument received, so this confirms the app sent this
        // one after connecting.
        assertTrue(SimulatedMultispeq.inRange().log().contains("received 1007+"));

        // as an earlier run leaves it: the instrument stored, the link down
        ((App) host.activity.getApplication()).bluetoothClose();
        host.waitFor(1000);
        ((App) host.activity.getApplication()).updateMultispeq(stored);
        // A new MainActivity is built, and nothing else is tapped before the check. The reconnect
        // to the stored address has to happen on its own.
        Robolectric.buildActivity(MainActivity.class).setup();
        host.waitFor(3000);
        assertTrue(((App) host.activity.getApplication()).bluetoothIsConnected());
    }

    @Test
    public void chooseAnotherDeviceAndTheOffSwitchForgetTheInstrument() throws Exception {
        Host host = connected(folder.getRoot());
        App app = (App) host.activity.getApplication();
        // This one button both forgets the stored device and drops the link, as the two checks
        // below require.
        host.tapText("Choose Another Device");
        host.waitFor(1000);
        assertNull(app.getMultispeqDevice());
        assertFalse(app.bluetoothIsConnected());

        host.tap("bt_bt_scan");
        host.waitFor(1000);
        // There is no Continue tap this time. The test expects a stored device after tapping the
        // row alone.
        host.tapText(ROW);
        host.waitFor(4000);
        assertNotNull(app.getMultispeqDevice());
        // The off button sends sleep to the instrument, forgets it and reports success, as the
        // three checks below show.
        host.tap("off_device_btn");
        host.waitFor(1000);
        assertTrue(SimulatedMultispeq.inRange().log().contains("received sleep"));
        assertNull(app.getMultispeqDevice());
        assertTrue(host.shown(), host.shown().contains("MultispeQ switched off and disconnected from the app successfully!"));
    }

    @Test
    public void aReplyThatIsNotJsonIsCancelledAndAChecksumMismatchReachesTheScreen() throws Exception {
        Host host = connected(folder.getRoot());
        App app = (App) host.activity.getApplication();
        // Only the fields this test needs are given. A single pulse is enough for the quick
        // measurement to have something to send.
        app.updateCurrentProtocol(App.GSON.fromJson("{\"id\":3,\"name\":\"Ambient Light\",\"protocol_json\":{\"pulses\":[5]}}", Protocol.class));
        host.activity.onBackPressed();
        ((MainActivity) host.activity).navigateTo(Screen.QUICK_MEASUREMENT_RESULT);
        // Lets the measurement finish before the instrument is made to say more.
        host.waitFor(5000);
        assertTrue(host.shown(), host.shown().contains("Measurement Completed"));
        // say pushes text from the instrument side: a JSON object followed by a quoted checksum
        // that does not match. The screen is expected to report it as a checksum error.
        SimulatedMultispeq.inRange().say("{\"sample\":[]}\"00000000\"");
        host.waitFor(1000);
        assertTrue(host.shown(), host.shown().contains("Checksum error. Please try again."));

        // The log is read and dropped here, so the contains check below concerns only the reply to
        // the plain-text line.
        SimulatedMultispeq.inRange().log();
        // A line that is not JSON. The check below expects the app to answer by sending -1+-1+.
        SimulatedMultispeq.inRange().say("error: no such command");
        host.waitFor(1500);
        assertTrue(SimulatedMultispeq.inRange().log().contains("received -1+-1+"));
    }

    /** Feeds bytes to App.onBtDataRead as the Bluetooth engine does and records the JSON callbacks. */
    static List<String> feed(App app, String text) throws Exception {
        // The callback can fire after onBtDataRead returns. The loop below therefore polls up to
        // 100 times at 20 ms, about 2 s, and stops at the first event.
        List<String> events = new ArrayList<>();
        app.setJsonCallback(new BluetoothEngine.IJsonCallback() {
            public void onNewJsonParsed(JsonElement json) {
                events.add("json " + json);
            }

            public void onPlainTextParsed(String plainText) {
                events.add("text " + plainText);
            }

            public void onJsonMalformed() {
                events.add("malformed");
            }

            public void onCrcError(JsonObject json, String received, String calculated) {
                // Only the parsed object is recorded. The received and calculated checksum strings
                // are ignored.
                events.add("crc " + json);
            }
        });
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The whole text goes in as one chunk, with its byte length.
        app.onBtDataRead(true, bytes, bytes.length);
        // The loop returns as soon as one event exists. A caller expecting several must wait
        // longer itself, as the 300 ms sleeps below do.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
        }
        return events;
    }

    @Test
    public void checksumsAreCheckedOnceAnInstrumentThatSupportsThemIsStored() throws Exception {
        // No Host or activity is started. The parser is exercised on the application alone.
        App app = (App) RuntimeEnvironment.getApplication();
        // The stored firmware string decides whether a trailing checksum is expected: 2.345 here,
        // 0.5 further down.
        app.updateMultispeq(new MultispeqDevice("MultispeQ", SimulatedMultispeq.ADDRESS, 1, "66:4F:21:8A", "2024", "MultispeQ",
                "2.345", "", 85, "2"));
        // Each input is a JSON object, then its checksum in quotes, then a newline. A matching
        // checksum yields a json event.
        assertEquals("[json {\"a\":1}]", feed(app, "{\"a\":1}\"561BACAF\"\n").toString());
        assertEquals("[crc {\"a\":2}]", feed(app, "{\"a\":2}\"00000000\"\n").toString());
        // Two checksummed objects arrive in one chunk. feed returns after the first event, so the
        // sleep lets the second land in the same list.
        List<String> both = feed(app, "{\"a\":1}\"561BACAF\"\n{\"b\":2}\"3A9685BC\"\n");
        Thread.sleep(300);
        assertEquals("two objects in one chunk", "[json {\"a\":1}, json {\"b\":2}]", both.toString());

        app.updateMultispeq(new MultispeqDevice("MultispeQ", SimulatedMultispeq.ADDRESS, 1, "66:4F:21:8A", "2024", "MultispeQ",
                "0.5", "", 85, "2"));
        // With firmware 0.5, an object with no checksum passes through as JSON.
        assertEquals("old MultispeQ firmware sends no checksum", "[json {\"a\":3}]", feed(app, "{\"a\":3}\n").toString());
        List<String> events = feed(app, "error: no such command\n");
        Thread.sleep(300);
        // contains is used rather than equality, since more events may arrive during the sleep.
        assertTrue(events.toString(), events.contains("malformed"));

    }
}
