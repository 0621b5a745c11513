/*
 * Runs whole measurement flows on the app prepared by Fixtures.ready. The flows cover answering a
 * project's questions, measuring with the simulated instrument, and discarding or accepting the
 * result. They also cover the history list with notes, uploads, cleanup, selection, photos and
 * remeasure. Results are checked on three sides: the text on screen, the measurements App stores,
 * and the uploads read back from the server state in the test folder. startMaizeMeasurement and
 * measureAndAccept are chained steps. measureAndAccept expects the custom text answer to be
 * settled already, and it answers the photo question itself.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.cyvotix.android.cyvotix.host.Host;
import org.cyvotix.android.cyvotix.host.SimulatedMultispeq;
import org.cyvotix.android.cyvotix.model.MeasurementHeader;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Measurements with the simulated instrument, the server stand-in and the JavaScript stand-in joined as at run time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasurementsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Triggers a drawer item as a tap would, then waits for its screen. Other test classes reuse
     * it.
     */
    static void drawer(Host host, int item) throws Exception {
        ((NavigationView) host.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        host.waitFor(1500);
    }

    /** Opens the Maize project's measurement and answers its text and image questions. */
    static void startMaizeMeasurement(Host host) throws Exception {
        host.tapText("Maize Leaf Health");
        host.tap("bt_take_measurement");
        host.waitFor(1000);
        // The instructions are closed before any answer can be tapped.
        host.tap("bt_close_instructions");
        host.waitFor(1000);
        // Healthy ends up under question 101 in the upload that the first test checks.
        host.tapText("Healthy");
        host.tapText("Maize");
    }

    static JsonObject serverState(File folder) throws Exception {
        // Reuses AccountsAndProjectsTest to read the server state as text, then parses it to a
        // JsonObject.
        return JsonParser.parseString(AccountsAndProjectsTest.serverState(folder)).getAsJsonObject();
    }

    @Test
    public void projectMeasurementAnswersMeasuresShowsTheResultAndIsStoredAndUploaded() throws Exception {
        Host host = Fixtures.ready(folder.getRoot());
        startMaizeMeasurement(host);
        host.type("edit_text_custom_answer", "Plot 7");
        host.done("edit_text_custom_answer");
        host.tap("bt_take_photo");
        // The app's project image serves as the photo answer.
        host.camera(new File("src/main/res/mipmap/example_project.png"));
        host.tap("bt_next");
        // Leaves time for both protocols to run. The result shows two names and two values.
        host.waitFor(5000);
        String shown = host.shown();
        assertTrue(shown, shown.contains("Leaf Photosynthesis") && shown.contains("Relative Chlorophyll"));
        assertTrue(shown, shown.contains("Phi2") && shown.contains("SPAD"));
        assertTrue(host.view("plot").isShown());

        host.tap("bt_discard");
        host.waitFor(1000);
        App app = (App) host.activity.getApplication();
        // Discard keeps nothing in App's measurement list.
        assertEquals(0, app.getMeasurements().size());

        // After discarding, the same answers are measured again, and this time the result is
        // accepted.
        host.tap("bt_next");
        host.waitFor(5000);
        host.tap("bt_accept");
        host.waitFor(3000);
        assertEquals(1, app.getMeasurements().size());
        // The first upload's data holds the answers keyed by question id.
        JsonObject data = serverState(folder.getRoot()).getAsJsonArray("uploads").get(0).getAsJsonObject().getAsJsonObject("data");
        assertEquals("Healthy", data.getAsJsonObject("user_answers").get("101").getAsString());
        assertEquals("Plot 7", data.getAsJsonObject("user_answers").get("103").getAsString());
        // The photo answer is uploaded as encoded content, not as the local file URL.
        assertFalse("the photo is sent as base64", data.getAsJsonObject("user_answers").get("104").getAsString().startsWith("file:"));
        assertEquals("v5.0.0.0", data.get("app_name").getAsString());
        // One sample per protocol run, two here.
        assertEquals(2, data.getAsJsonArray("sample").size());
    }

    /** Answers the remaining questions, measures and accepts. */
    static void measureAndAccept(Host host) throws Exception {
        host.tap("bt_take_photo");
        host.camera(new File("src/main/res/mipmap/example_project.png"));
        host.tap("bt_next");
        host.waitFor(5000);
        host.tap("bt_accept");
        host.waitFor(2000);
    }

    @Test
    public void autoIncrementCountsTheCustomAnswerUpFromOneAcceptedMeasurementToTheNext() throws Exception {
        Host host = Fixtures.ready(folder.getRoot());
        startMaizeMeasurement(host);
        host.tap("chk_auto_increment");
        android.view.ViewGroup range = (android.view.ViewGroup) host.view("layout_auto_increment");
        ((TextView) range.getChildAt(0)).setText("7");
        ((TextView) range.getChildAt(1)).setText("20");
        ((TextView) range.getChildAt(2)).setText("1");
        ((TextView) range.getChildAt(2)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        host.waitFor(500);
        measureAndAccept(host);
        // After one accepted measurement the custom answer has moved on from 7 to 8.
        assertTrue(host.shown(), host.shown().contains("Plot number\n  8"));
        // The choice answers are changed for the second measurement. The plot number is left as
        // the counter set it.
        host.tapText("Leaf condition");
        host.tapText("Diseased");
        host.tapText("Beans");
        measureAndAccept(host);
        App app = (App) host.activity.getApplication();
        assertEquals(2, app.getMeasurements().size());
        // getMeasurements lists newest first. Index 0 is the second measurement with 8, and index
        // 1 is the first with 7.
        assertEquals("8", app.getMeasurements().get(0).getUserAnswers().getAsJsonObject().get("103").getAsString());
        assertEquals("7", app.getMeasurements().get(1).getUserAnswers().getAsJsonObject().get("103").getAsString());
    }

    @Test
    public void aBarcodePictureFillsTheCustomAnswer() throws Exception {
        Host host = Fixtures.ready(folder.getRoot());
        startMaizeMeasurement(host);
        // Encodes PLOT-42 as a 200 by 200 QR matrix and draws each cell black or white. The saved
        // PNG then holds a barcode that the scan can decode into the custom answer.
        BitMatrix matrix = new QRCodeWriter().encode("PLOT-42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File picture = folder.newFile("barcode.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.tap("bt_scan_code");
        host.camera(picture);
        assertTrue(host.shown(), host.shown().contains("PLOT-42"));
    }

    @Test
    public void quickMeasurementListsProtocolsMeasuresResendsAndReportsATimeout() throws Exception {
        Host host = Fixtures.ready(folder.getRoot());
        drawer(host, R.id.nav_quick_measurement);
        RecyclerView list = host.activity.findViewById(R.id.screen_quick_protocols_recyclerview);
        // Before any search, only the protocol the fixture selects is listed.
        assertEquals("the pre-selected protocol", 1, list.getAdapter().getItemCount());
        assertEquals("Leaf Photosynthesis", ((TextView) list.getChildAt(0).findViewById(R.id.tv_protocol_name)).getText().toString());
        // Searching for spad narrows the list to the chlorophyll protocol.
        AccountsAndProjectsTest.search(host, "spad");
        assertEquals(1, list.getAdapter().getItemCount());
        host.tapText("Relative Chlorophyll");
        host.waitFor(4000);
        assertTrue(host.shown(), host.shown().contains("SPAD"));
        // Reads and drops the log, so the checks below see only what the next taps send.
        SimulatedMultispeq.inRange().log();
        host.tap("bt_measure_resend");
        host.waitFor(2000);
        // Resend sends 1100+ to the instrument again. Remeasure below sends the protocol itself,
        // whose name then shows up in the log.
        assertTrue(SimulatedMultispeq.inRange().log().contains("received 1100+"));
        host.tap("bt_measure_remeasure");
        host.waitFor(3000);
        assertTrue(SimulatedMultispeq.inRange().log().contains("relative_chlorophyll"));

        // the stored instrument is out of reach
        App app = (App) host.activity.getApplication();
        MultispeqDevice stored = app.getMultispeqDevice();
        // Closes the link, takes the instrument out of range and restores the stored device.
        // Remeasure then has to connect and cannot.
        app.bluetoothClose();
        host.instrumentInRange(folder.getRoot(), false);
        host.waitFor(1000);
        app.updateMultispeq(stored);
        host.tap("bt_measure_remeasure");
        // Waits long enough for the connection attempt to give up before the status text is read.
        host.waitFor(12000);
        assertEquals("Connection timeout", ((TextView) host.view("tv_quick_measurement_status")).getText().toString());
    }

    @Test
    public void historyListsDetailsNotesUploadsAndDeletes() throws Exception {
        Host host = Fixtures.ready(folder.getRoot());
        App app = (App) host.activity.getApplication();
        // Two measurements stored a fixed time apart. The later one has to come first in the list.
        for (long time : new long[]{1765000000000L, 1765100000000L}) {
            app.storeMeasurement(App.GSON.fromJson("{\"time\":" + time + ",\"project-id\":1,\"user\":\"5\",\"device_id\":\"66:4F:21:8A\","
                    + "\"user_answers\":{\"101\":\"Dry\"},\"sample\":[{\"protocol_id\":1,\"time\":" + time + ",\"data_raw\":[1,5,9]}]}", org.cyvotix.android.cyvotix.model.Measurement.class));
        }
        drawer(host, R.id.nav_measurement_history);
        RecyclerView list = host.activity.findViewById(R.id.rv_measurements);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("newest first", 1765100000000L, app.getMeasurements().get(0).getTime());

        // Opens the newest row's result.
        list.getChildAt(0).performClick();
        host.waitFor(1500);
        assertTrue(host.view("layout_measurement_result").isShown());
        MainActivity activity = (MainActivity) host.activity;
        activity.onOptionsItemSelected(activity.getMenuItem(R.id.action_comment));
        host.waitFor(500);
        host.type("et_note", "wilted");
        host.tapText("Save Note");
        host.waitFor(500);
        // loadMeasurement reads the full measurement for a header. The note is stored on the full
        // measurement.
        assertEquals("wilted", app.loadMeasurement(app.getMeasurements().get(0)).getNote());
        host.activity.onBackPressed();
        host.waitFor(1000);

        host.tap("bt_upload_all");
        // The button asks for confirmation, which this answers.
        host.tapText("Upload All");
        host.waitFor(4000);
        // Both stored measurements reach the server, and every header is then marked uploaded.
        assertEquals(2, serverState(folder.getRoot()).getAsJsonArray("uploads").size());
        for (MeasurementHeader header : app.getMeasurements()) {
            assertTrue(header.isUploaded());
        }

        activity.onOptionsItemSelected(activity.getMenuItem(R.id.action_cleanup));
        host.waitFor(500);
        // Cleanup with the dialog's default days removes both. Both are uploaded, and their times
        // are older than those days.
        host.tapText("Clean uploaded");
        host.waitFor(1500);
        assertEquals("uploaded and older than the picked days", 0, app.getMeasurements().size());
    }

    @Test
    public void historySelectsDeletesAttachesAPhotoRemeasuresAndStartsANewMeasurement() throws Exception {
        Host host = Fixtures.ready(folder.getRoot());
        App app = (App) host.activity.getApplication();
        // A copy of the project image in the test folder. The stored measurements point to it by
        // file URL as their photo answer.
        File leaf = folder.newFile("leaf.png");
        java.nio.file.Files.copy(new File("src/main/res/mipmap/example_project.png").toPath(), leaf.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        for (long time : new long[]{1765000000000L, 1765100000000L, 1765200000000L}) {
            // time % 7 makes the plot answer differ between the three measurements.
            app.storeMeasurement(App.GSON.fromJson("{\"time\":" + time + ",\"project-id\":1,\"user\":\"5\",\"user_answers\":"
                    + "{\"101\":\"Dry\",\"102\":\"Maize\",\"103\":\"Plot " + time % 7 + "\",\"104\":\"file://" + leaf.getAbsolutePath() + "\"},"
                    + "\"sample\":[{\"time\":" + time + ",\"data_raw\":[1,5,9]}]}", org.cyvotix.android.cyvotix.model.Measurement.class));
        }
        drawer(host, R.id.nav_measurement_history);
        RecyclerView list = host.activity.findViewById(R.id.rv_measurements);
        MainActivity activity = (MainActivity) host.activity;
        // A second long click on the same row deselects it. With nothing selected, select-all
        // shows in the menu.
        list.getChildAt(2).performLongClick();
        list.getChildAt(2).performLongClick();
        host.waitFor(300);
        assertTrue("no row left selected", activity.getMenuItem(R.id.action_select_all).isVisible());
        // One row is selected and deleted after the confirmation, which leaves two.
        list.getChildAt(2).performLongClick();
        host.waitFor(300);
        activity.onOptionsItemSelected(activity.getMenuItem(R.id.action_delete));
        host.waitFor(500);
        host.tapText("Delete");
        host.waitFor(500);
        assertEquals("the selected one is deleted", 2, app.getMeasurements().size());
        // Select-all marks both remaining headers.
        activity.onOptionsItemSelected(activity.getMenuItem(R.id.action_select_all));
        host.waitFor(300);
        assertTrue(app.getMeasurements().get(0).isSelected() && app.getMeasurements().get(1).isSelected());
        activity.onOptionsItemSelected(activity.getMenuItem(R.id.action_select_all));
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performLongClick();
        host.waitFor(300);

        list.getChildAt(0).performClick();
        host.waitFor(1500);
        // Taking a picture on an open result attaches it to that measurement, stored as a file
        // URL.
        activity.onOptionsItemSelected(activity.getMenuItem(R.id.action_take_picture));
        host.camera(new File("src/main/res/mipmap/example_project.png"));
        host.waitFor(500);
        String photo = app.loadMeasurement(app.getMeasurements().get(0)).getPicture();
        assertTrue(photo, photo != null && photo.startsWith("file://"));

        // Remeasure reopens the questions filled with the measurement's stored answers.
        activity.onOptionsItemSelected(activity.getMenuItem(R.id.action_remeasure));
        host.waitFor(1500);
        assertTrue(host.view("screen_measurement_questions").isShown());
        host.tap("bt_close_instructions");
        host.waitFor(500);
        // The stored Dry answer is shown, not a fresh empty question.
        assertTrue("with its answers", host.shown().contains("Leaf condition\n  Dry"));
        host.tap("bt_next");
        host.waitFor(5000);
        host.tap("bt_accept");
        host.waitFor(3000);
        JsonObject answers = serverState(folder.getRoot()).getAsJsonArray("uploads").get(0).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("user_answers");
        assertTrue("the remeasured photo is sent", answers.get("104").getAsString().length() > 100);

        drawer(host, R.id.nav_measurement_history);
        // New Measurement in the history goes straight to the questions.
        host.tap("bt_new_measurement");
        host.waitFor(1000);
        assertTrue(host.view("screen_measurement_questions").isShown());
    }
}
