package org.cyvotix.android.cyvotix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

/**
 * Stand-in for the MultispeQ instrument (a device, not rebuilt): a plain simulation that answers
 * the app's commands over the serial-port link that Robolectric's Bluetooth socket shadow gives it.
 * Commands end in CRLF: "1007+" asks for its info, a JSON array of protocols is measured (a sample
 * per protocol with the protocol's own fields and data_raw values made from its pulses), "1100+"
 * sends the last result again, "-1+-1+" cancels without a reply and "sleep" switches it off. Each
 * JSON object it sends is followed by its CRC-32 as an upper-case hex JSON string; anything it
 * cannot read is answered with a plain text error line. A measurement takes 1.5 s, and a cancel
 * sent meanwhile stops it.
 */
public final class SimulatedMultispeq {

    public static final String ADDRESS = "00:06:66:4F:21:8A";
    public static final String NAME = "MultispeQ";
    private static final long MEASURING_MS = 1500;

    private static volatile SimulatedMultispeq sInRange;

    private final int mBattery;
    private volatile boolean mLeafInClamp = true;
    private String mLastReply;
    private volatile OutputStream mLink;
    private final StringBuilder mLog = new StringBuilder();

    private SimulatedMultispeq(int battery) {
        mBattery = battery;
    }

    /**
     * puts an instrument in range, or takes it away with null
     */
    public static void setInRange(boolean inRange) {
        // Every instrument put in range reports a battery of 85, however long it runs.
        sInRange = inRange ? new SimulatedMultispeq(85) : null;
    }

    public static SimulatedMultispeq inRange() {
        return sInRange;
    }

    public void setLeafInClamp(boolean leafInClamp) {
        mLeafInClamp = leafInClamp;
    }

    /**
     * serves one connection: reads the app's commands from appToDevice and answers on
     * deviceToApp, until the app closes the link or the instrument is switched off
     */
    void serve(InputStream appToDevice, OutputStream deviceToApp, BooleanSupplier connected) {
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            long started = System.currentTimeMillis();
            boolean linked = false;
            String pending = null;
            long due = 0;
            try {
                while (true) {
                    // the link is up from the app's connect until it closes it
                    if (connected.getAsBoolean()) {
                        if (!linked) {
                            mLink = deviceToApp;
                        }
                        linked = true;
                    } else if (linked || System.currentTimeMillis() - started > 30000) {
                        break;
                    }
                    if (pending != null && System.currentTimeMillis() >= due) {
                        send(deviceToApp, pending);
                        pending = null;
                    }
                    if (appToDevice.available() == 0) {
                        Thread.sleep(20);
                        continue;
                    }
                    int b = appToDevice.read();
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    String command = line.toString(StandardCharsets.UTF_8).trim();
                    line.reset();
                    log("received " + command);
                    if (command.equals("sleep")) {
                        break;
                    }
                    if (command.equals("-1+-1+")) {
                        // a cancel stops the measurement under way
                        pending = null;
                    }
                    String reply = answer(command);
                    if (reply != null && command.startsWith("[")) {
                        // a measurement takes its time
                        pending = reply;
                        due = System.currentTimeMillis() + MEASURING_MS;
                    } else if (reply != null) {
                        send(deviceToApp, reply);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            } finally {
                mLink = null;
                try {
                    deviceToApp.close();
                } catch (IOException ignored) {
                }
            }
        }, "simulated-multispeq");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * sends text to the app as it is, such as a reply that is not JSON or one with a wrong checksum
     */
    public void say(String text) throws IOException {
        OutputStream link = mLink;
        if (link == null) {
            throw new IOException("the instrument is not connected");
        }
        link.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        link.flush();
    }

    private void log(String line) {
        synchronized (mLog) {
            mLog.append(line).append('\n');
        }
    }

    /**
     * what the instrument received since the last call
     */
    public String log() {
        synchronized (mLog) {
            String lines = mLog.toString();
            mLog.setLength(0);
            return lines;
        }
    }

    private static void send(OutputStream deviceToApp, String reply) throws IOException {
        deviceToApp.write(reply.getBytes(StandardCharsets.UTF_8));
        deviceToApp.flush();
    }

    synchronized String answer(String command) {
        if (command.isEmpty() || command.equals("-1+-1+")) {
            return null;
        }
        if (command.equals("1007+")) {
            return withCrc(info());
        }
        if (command.equals("1100+")) {
            return mLastReply;
        }
        try {
            JsonArray protocols = JsonParser.parseString(command).getAsJsonArray();
            JsonObject result = info();
            JsonArray samples = new JsonArray();
            for (JsonElement protocol : protocols) {
                samples.add(measure(protocol.getAsJsonObject()));
            }
            result.add("sample", samples);
            mLastReply = withCrc(result);
            return mLastReply;
        } catch (RuntimeException e) {
            return "unknown command: " + command + "\n";
        }
    }

    private JsonObject info() {
        JsonObject info = new JsonObject();
        info.addProperty("device_name", NAME);
        info.addProperty("device_version", "2");
        info.addProperty("device_id", ADDRESS.substring(6));
        info.addProperty("manufacture_date", "2024-03-18");
        info.addProperty("firmware_version", "2.345");
        info.addProperty("device_battery", mBattery);
        return info;
    }

    /**
     * a sample for one protocol: its own fields, a trace of data_raw values, one per pulse, rising
     * in the segments where the measuring light is on, the sensor readings it asks for in
     * "environmental", a SPAD value for "spad", its calibration for "recall", and a sample for each
     * of its "set" of protocols
     */
    private JsonObject measure(JsonObject protocol) {
        JsonObject sample = protocol.deepCopy();
        double leaf = mLeafInClamp ? 1.0 : 0.6;
        if (protocol.has("set")) {
            JsonArray sets = new JsonArray();
            for (JsonElement set : protocol.getAsJsonArray("set")) {
                sets.add(measure(set.getAsJsonObject()));
            }
            sample.add("set", sets);
        } else if (protocol.has("pulses") || !protocol.has("environmental") && !protocol.has("spad")) {
            JsonArray pulses = protocol.has("pulses") ? protocol.getAsJsonArray("pulses") : new JsonArray();
            if (pulses.size() == 0) {
                pulses.add(100);
            }
            JsonArray dataRaw = new JsonArray();
            for (int segment = 0; segment < pulses.size(); segment++) {
                int count = pulses.get(segment).getAsInt();
                for (int i = 0; i < count; i++) {
                    // The trace has no noise: the same pulses always give the same values. For
                    // example, the first pulse of a lit segment with a leaf is 1500 + 4000·(1 −
                    // e^(−1/8)) + 0 ≈ 1970.
                    double level = segment % 2 == 1 ? 4000 * leaf * (1 - Math.exp(-(i + 1) / 8.0)) : 0;
                    dataRaw.add((int) Math.round(1500 + level + (i * 37 % 23)));
                }
            }
            sample.add("data_raw", dataRaw);
        }
        if (protocol.has("environmental")) {
            for (JsonElement sensor : protocol.getAsJsonArray("environmental")) {
                switch (sensor.getAsString()) {
                    case "light_intensity":
                        // Environmental readings are fixed numbers here, unlike real sensors. Of
                        // them only thickness depends on whether a leaf is in the clamp.
                        sample.addProperty("light_intensity", 420);
                        break;
                    case "temperature_humidity_pressure":
                        sample.addProperty("temperature", 24.1);
                        sample.addProperty("humidity", 48.2);
                        sample.addProperty("pressure", 1002.3);
                        break;
                    case "temperature_humidity_pressure2":
                        sample.addProperty("temperature2", 24.6);
                        sample.addProperty("humidity2", 46.9);
                        sample.addProperty("pressure2", 1002.1);
                        break;
                    case "contactless_temp":
                        sample.addProperty("contactless_temp", 23.4);
                        break;
                    case "thickness":
                        sample.addProperty("thickness", mLeafInClamp ? 0.31 : 0.02);
                        break;
                }
            }
        }
        if (protocol.has("spad")) {
            JsonArray spad = new JsonArray();
            spad.add(mLeafInClamp ? 41.7 : 1.2);
            sample.add("spad", spad);
        }
        if (protocol.has("recall")) {
            JsonObject settings = new JsonObject();
            settings.addProperty("firmware", "2.345");
            settings.addProperty("device_version", "2");
            JsonArray maxPar = new JsonArray();
            for (int led = 0; led < 10; led++) {
                maxPar.add(2000 + 100 * led);
            }
            settings.add("max_PAR", maxPar);
            JsonObject recall = new JsonObject();
            recall.add("settings", settings);
            sample.add("recall", recall);
        }
        return sample;
    }

    static String withCrc(JsonObject object) {
        String json = object.toString();
        CRC32 crc = new CRC32();
        crc.update(json.getBytes(StandardCharsets.UTF_8));
        return json + "\"" + String.format("%08X", crc.getValue()) + "\"\n";
    }
}
