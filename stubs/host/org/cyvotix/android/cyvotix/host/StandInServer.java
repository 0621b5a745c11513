package org.cyvotix.android.cyvotix.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Common part of the HTTPS stand-in servers that the app reaches through the JVM host mapping
 * (target/tls/hosts, made by the build with the certificate in target/tls): it serves on port 443 of
 * a loopback address, parses query and JSON body, writes a log line a request and answers 404 for
 * what a server does not know.
 */
abstract class StandInServer {

    static final class Response {
        final int mCode;
        final String mType;
        final byte[] mBody;

        Response(int code, String type, byte[] body) {
            mCode = code;
            mType = type;
            mBody = body;
        }
    }

    private final PrintWriter mLog;

    StandInServer(File logFile) throws IOException {
        mLog = new PrintWriter(new FileWriter(logFile, true), true);
    }

    abstract Response handle(HttpExchange exchange, String path, Map<String, String> query, JsonObject body) throws Exception;

    void log(String line) {
        mLog.println(line);
    }

    void serve(String address) throws Exception {
        String password = System.getProperty("tls.password", "standin");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("tls.keystore"))) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.start();
        log(getClass().getSimpleName() + " ready on " + address + ":443");
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int separator = pair.indexOf('=');
                    if (separator > 0) {
                        query.put(pair.substring(0, separator), pair.substring(separator + 1));
                    }
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
            response = handle(exchange, path, query, body);
            if (response == null) {
                response = status(404, "failed", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = status(500, "failed", String.valueOf(e));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + response.mCode);
        exchange.getResponseHeaders().set("Content-Type", response.mType);
        exchange.sendResponseHeaders(response.mCode, response.mBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.mBody);
        }
    }

    static Response json(int code, JsonElement json) {
        return new Response(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Response status(int code, String status, String notice) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("notice", notice);
        return json(code, response);
    }

    /**
     * a 64x64 PNG of one colour, taken from the name, so that different images tell apart
     */
    static byte[] placeholderPng(String name) throws IOException {
        int size = 64;
        int color = 0x406080 + (name.hashCode() & 0x7f7f7f);
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + size * 3) + 1 + x * 3;
                raw[at] = (byte) (color >> 16);
                raw[at + 1] = (byte) (color >> 8);
                raw[at + 2] = (byte) color;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        png.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
