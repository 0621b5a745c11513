/*
 * Robolectric tests of App as the running application: it offers a Bluetooth engine and
 * measurement storage, evaluates JavaScript macros on a sample JSON through JsEngine, and has a
 * shared Gson that reads numeric and blank strings into model numbers.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.cyvotix.android.cyvotix.js.JsEngine;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Runs a macro through App.evaluateMacro and waits for JsEngine's callback. */
    static String evaluate(App app, String sample, String macro) throws InterruptedException {
        // The callback may run off the test thread, so an AtomicReference carries the value back.
        AtomicReference<String> result = new AtomicReference<>();
        app.evaluateMacro(JsonParser.parseString(sample).getAsJsonObject(), macro, new JsEngine.IEvalCallback() {
            @Override
            public void onError(Exception e) {
                result.set("exception " + e);
            }

            @Override
            public void onScriptEvaluated(String value) {
                result.set(value);
            }
        });
        // Polls up to 200 times, 10 ms apart (about 2 s), and idles the main looper each time so
        // work posted there runs; on timeout it returns null.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void startsWithItsEnginesAndStorage() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertTrue(app.getBluetoothEngine() != null);
        // Storing one measurement gives exactly one stored, so storage starts empty in this test.
        app.storeMeasurement(App.GSON.fromJson("{\"time\":1700000000000,\"project-id\":3,\"sample\":[]}",
                org.cyvotix.android.cyvotix.model.Measurement.class));
        assertEquals(1, app.getMeasurements().size());
    }

    @Test
    public void evaluateMacroReturnsWhatTheMacroComputes() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Idling first runs work queued at application start before the macro is evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        // The macro sees the sample as json; for [1,2,3,4] it returns sum 10 and n 4.
        String value = evaluate(app, "{\"data_raw\":[1,2,3,4]}",
                "var s=0; for (var i=0;i<json.data_raw.length;i++) s+=json.data_raw[i]; return {sum:s, n:json.data_raw.length};");
        JsonObject out = JsonParser.parseString(value).getAsJsonObject();
        assertEquals(10, out.get("sum").getAsInt());
        assertEquals(4, out.get("n").getAsInt());

        // A script error comes back through onScriptEvaluated as a JSON string starting "error ",
        // not through onError.
        String error = JsonParser.parseString(evaluate(app, "{}", "return json.missing.field;")).getAsString();
        assertTrue(error, error.startsWith("error "));
    }

    @Test
    public void gsonReadsEmptyAndNumericStringsAsNumbers() {
        // "42" reads as 42, a blank data_count as null, and "12.5" as 12.5, through the number
        // adapters.
        Project project = App.GSON.fromJson("{\"id\":\"42\",\"data_count\":\"\",\"latitude\":\"12.5\"}", Project.class);
        assertEquals(42, project.getId());
        assertEquals(null, project.getDataCount());
        assertEquals(12.5, project.getLatitude(), 0);
        // A JSON null for macro_id is accepted without error.
        Protocol protocol = App.GSON.fromJson("{\"id\":\"7\",\"macro_id\":null}", Protocol.class);
        assertEquals(7, protocol.getId());
    }
}
