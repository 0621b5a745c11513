/*
 * Builds the state that the measurement tests start from, before the app is launched. It adds an
 * auth token to the server data, persists and sets a logged-in user, stores the instrument, writes
 * the granted permissions, marks the instrument in range and enables the Bluetooth adapter.
 * Host.start runs only after all of that, so the launched app finds it already in place.
 */
package org.cyvotix.android.cyvotix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.cyvotix.android.cyvotix.host.Host;
import org.cyvotix.android.cyvotix.host.SimulatedMultispeq;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.cyvotix.android.cyvotix.model.User;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The state an earlier session leaves: Ada logged in, the instrument paired and in range, Bluetooth on. */
final class Fixtures {

    private Fixtures() {
    }

    static Host ready(File folder) throws Exception {
        // Copies the stub server data and inserts an auth_token after the account's password, so
        // the server data and the user below carry the same token. replace needs the exact text;
        // if it differs, nothing is inserted and no error is raised.
        Files.writeString(new File(folder, "server.json").toPath(), Files.readString(new File("stubs/server-data.json").toPath())
                .replace("\"password\": \"leaf-2026\",", "\"password\": \"leaf-2026\", \"auth_token\": \"fixture-token\","));
        App app = (App) RuntimeEnvironment.getApplication();
        User user = App.GSON.fromJson("{\"id\":5,\"name\":\"Ada Lovelace\",\"email\":\"ada@cyvotix.example\",\"auth_token\":\"fixture-token\","
                + "\"avatar\":{\"thumb\":\"https://server.example/images/a.png\",\"medium\":\"https://server.example/images/a.png\"}}", User.class);
        // The user is both persisted in the data store and set on the running App.
        app.getDataStore().persistUser(user);
        app.setUser(user);
        // Firmware 2.345 is the checksummed case that BluetoothInstrumentTest also uses.
        app.updateMultispeq(new MultispeqDevice(SimulatedMultispeq.NAME, SimulatedMultispeq.ADDRESS, 1, "66:4F:21:8A", "2024-03-18",
                SimulatedMultispeq.NAME, "2.345", "", 85, "2"));
        // One permission name per line.
        Files.writeString(new File(folder, "granted-permissions").toPath(), "android.permission.BLUETOOTH_SCAN\n"
                + "android.permission.BLUETOOTH_CONNECT\nandroid.permission.ACCESS_FINE_LOCATION\nandroid.permission.CAMERA\n");
        new File(folder, "instrument-in-range").createNewFile();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host host = Host.start(folder, false);
        // Gives the launched app time to load the stored state before the test taps anything.
        host.waitFor(3000);
        return host;
    }
}
