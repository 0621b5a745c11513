/*
 * Opens the drawer's Help, Terms, Privacy, Send Debug and Debug Barcode entries through
 * MeasurementsTest.drawer and checks their visible effect. That effect is the URL loaded into one
 * shared WebView, the lines Send Debug writes to the log, or the barcode, photo and gallery flows
 * of the debug camera screen.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;

import org.cyvotix.android.cyvotix.host.Host;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Help, Terms and Privacy, Send Debug and Debug Barcode, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAndDebugScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void helpTermsAndPrivacyShowTheirPagesInTheWebView() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        // Help, Terms and Privacy all load into this same view. The test reads its last loaded URL
        // after each drawer tap.
        WebView page = host.activity.findViewById(R.id.screen_help);
        MeasurementsTest.drawer(host, R.id.nav_help);
        assertEquals("https://www.fieldlab.example/help", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.isShown());
        MeasurementsTest.drawer(host, R.id.nav_terms);
        assertEquals("https://www.fieldlab.example/terms", shadowOf(page).getLastLoadedUrl());
        MeasurementsTest.drawer(host, R.id.nav_privacy);
        assertEquals("https://www.fieldlab.example/privacy", shadowOf(page).getLastLoadedUrl());
        // Switching between the three pages keeps the same view visible rather than swapping
        // screens.
        assertTrue("the shared view stays shown", page.isShown());
    }

    @Test
    public void sendDebugLogsTheDeviceAndTheBuild() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        // Clears earlier log output, so the checks see only what Send Debug writes.
        ShadowLog.clear();
        MeasurementsTest.drawer(host, R.id.nav_send_debug);
        String logs = ShadowLog.getLogs().toString();
        assertTrue(logs.contains("Device info: "));
        assertTrue(logs.contains("Application build date: "));
    }

    @Test
    public void debugBarcodeScansTakesAndSelectsPictures() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        MeasurementsTest.drawer(host, R.id.nav_debug_camera);
        host.tap("bt_barcode_capture");
        // Accepts the camera permission prompt before the picture is supplied.
        host.tapText("Allow");
        host.waitFor(500);
        // The app's own project image is used as a picture with no barcode in it, so the scan has
        // to report an error.
        File picture = new File("src/main/res/mipmap/example_project.png");
        host.camera(picture);
        assertTrue("no barcode in that picture", host.shown().contains("Error reading barcode"));

        // The same file then goes through the photo path, which has to set the thumbnail.
        host.tap("bt_take_picture");
        host.camera(picture);
        ImageView thumbnail = (ImageView) host.view("iv_thumbnail");
        assertNotNull(thumbnail.getDrawable());

        // The thumbnail is cleared first, so the next not-null check proves the gallery pick set
        // it and the earlier photo did not.
        thumbnail.setImageDrawable(null);
        host.tap("bt_picture_select");
        host.gallery(picture);
        assertNotNull(thumbnail.getDrawable());
    }
}
