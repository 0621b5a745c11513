/*
 * Robolectric tests of the quality control screen against the simulated instrument. Most tests
 * begin with deviceChecked, which prepares a ready app, opens the QC screen and completes one
 * device check with an empty clamp. They then use the text and storedReports helpers to read the
 * result views and to count report files on disk. The tests cover cancelling and abandoning a
 * check, the details panel, three-reading field QC, and sharing the latest report.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cyvotix.android.cyvotix.host.Host;
import org.cyvotix.android.cyvotix.host.SimulatedMultispeq;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The QC screen with the simulated instrument: device check, its details, field QC and sharing. */
@RunWith(RobolectricTestRunner.class)
public class QualityControlTest {

    /**
     * A new root directory for each test, so stored QC reports from one test are never counted in
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the text of a TextView looked up by its resource id name.
     */
    static String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Opens the QC screen and runs a device check with an empty clamp. */
    static Host deviceChecked(File folder) throws Exception {
        Host host = Fixtures.ready(folder);
        // The simulated instrument is set up before the screen opens, so the check sees an empty
        // clamp.
        SimulatedMultispeq.inRange().setLeafInClamp(false);
        MeasurementsTest.drawer(host, R.id.nav_quality_control);
        // Starting a check takes two taps: the run button shows an instruction step, whose start
        // button begins the check.
        host.tap("bt_qc_run_device_check");
        host.tap("bt_qc_instruction_start");
        // Waits 4000 ms for the check to finish and its result to be shown.
        host.waitFor(4000);
        return host;
    }

    static int storedReports(Host host) {
        // Reports are stored under files/qc, one subdirectory per device, and the count sums the
        // entries of each; for example, two device folders holding 3 and 1 files give 4. listFiles
        // returns null when the qc folder does not exist, which counts as zero.
        File[] devices = new File(host.activity.getFilesDir(), "qc").listFiles();
        int count = 0;
        for (File device : devices == null ? new File[0] : devices) {
            count += device.list().length;
        }
        return count;
    }

    @Test
    public void deviceCheckShowsItsBadgeAndFindingsStoresThemAndCancelStoresNothing() throws Exception {
        Host host = deviceChecked(folder.getRoot());
        assertEquals("READY", text(host, "tv_qc_device_status"));
        assertTrue(text(host, "tv_qc_device_findings"), text(host, "tv_qc_device_findings").contains("ten LED responses were detected"));
        int stored = storedReports(host);
        // A completed check must leave at least one report file on disk.
        assertTrue(stored > 0);

        host.tap("bt_qc_run_device_check");
        host.tap("bt_qc_instruction_start");
        host.waitFor(300);
        // Cancels 300 ms in, while the check is still running.
        host.tap("bt_qc_busy_cancel");
        host.waitFor(3000);
        // Cancelling is expected to send the instrument the string its log records as received.
        assertTrue(SimulatedMultispeq.inRange().log().contains("received -1+-1+"));
        // A cancelled check must not add a report: the count stays at its earlier value.
        assertEquals(stored, storedReports(host));

        // leaving while a check runs abandons it: back on the screen, both buttons start afresh
        host.tap("bt_qc_run_device_check");
        host.tap("bt_qc_instruction_start");
        host.waitFor(300);
        // Leaving for the Projects screen and coming back must reset the screen instead of
        // resuming the abandoned check.
        MeasurementsTest.drawer(host, R.id.nav_projects);
        MeasurementsTest.drawer(host, R.id.nav_quality_control);
        assertEquals("Run device check", text(host, "bt_qc_run_device_check"));
        assertTrue(host.activity.findViewById(R.id.bt_field_qc).isEnabled());
    }

    @Test
    public void deviceDetailsListEachSensorAndLed() throws Exception {
        Host host = deviceChecked(folder.getRoot());
        host.tap("bt_view_device_qc_details");
        LinearLayout rows = (LinearLayout) host.view("layout_device_qc_detail_items");
        // Each sensor and each LED gets its own row; the test checks a lower bound, not an exact
        // count.
        assertTrue(rows.getChildCount() >= 14);
        assertTrue(host.shown(), host.shown().contains("2.345"));
        // Back closes the details panel and returns to the QC summary, not to another screen.
        host.activity.onBackPressed();
        host.waitFor(500);
        assertFalse(host.activity.findViewById(R.id.layout_device_qc_details).isShown());
        assertTrue(host.view("tv_qc_device_status").isShown());
    }

    @Test
    public void fieldQcTakesThreeReadingsAsksAgainWithoutALeafAndShowsTheTraces() throws Exception {
        Host host = deviceChecked(folder.getRoot());
        host.tapText("Field QC");
        // As with the device check, the first tap shows instructions, start begins the step, and a
        // second tap on the same button takes reading 1.
        host.tap("bt_field_qc");
        host.tap("bt_qc_instruction_start");
        host.waitFor(1000);
        host.tap("bt_field_qc");
        host.waitFor(5000);
        // With an empty clamp, reading 1 is rejected and the button offers to retry it.
        assertEquals("with an empty clamp", "Retry reading 1 of 3", text(host, "bt_field_qc"));

        SimulatedMultispeq.inRange().setLeafInClamp(true);
        // With a leaf in the clamp, each tap takes one reading and the loop waits 6000 ms for
        // each.
        for (int reading = 1; reading <= 3; reading++) {
            host.tap("bt_field_qc");
            host.waitFor(6000);
        }
        // The findings text is the failure message, so a failing run shows why the status was not
        // READY.
        assertEquals(text(host, "tv_field_qc_findings"), "READY", text(host, "tv_field_qc_status"));
        host.tap("bt_view_field_qc_traces");
        // Three readings at four traces each give 3 × 4 = 12 rows.
        assertEquals("four traces a reading", 12, ((LinearLayout) host.view("layout_field_qc_trace_items")).getChildCount());
    }

    @Test
    public void theLatestDeviceReportIsSharedThroughTheFileProvider() throws Exception {
        Host host = deviceChecked(folder.getRoot());
        // The result is discarded, so the next call holds only the intent the share tap starts.
        host.startedActivities();
        host.tap("bt_qc_share_device_check");
        List<Intent> started = host.startedActivities();
        // Sharing goes through a chooser that wraps the actual send intent.
        assertEquals(Intent.ACTION_CHOOSER, started.get(0).getAction());
        Intent send = started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", send.getType());
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The report goes out as a content URI under the app's FileProvider authority, not as a
        // plain file path.
        assertEquals("org.cyvotix.android.cyvotix.provider", report.getAuthority());
        assertTrue(report.getPath().endsWith("latest-device_health.json"));
    }
}
