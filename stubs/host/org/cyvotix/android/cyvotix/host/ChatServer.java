/*
 * Keeps pending codes by email and open sessions by session id in memory only, so a restart loses
 * both. A later code request for the same email replaces an unused code. A code is removed once it
 * validates, so it opens one session. The user id comes from the email's hash, so the same email
 * gets the same id in every session.
 */
package org.cyvotix.android.cyvotix.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the PhotoQ assistant's chat server (https://api.chat-backend.example): it issues a
 * one-time code for an email and writes it to its log, checks it and opens a session (user_id,
 * session_id), and answers a chat message with a Markdown reply built from the message and the
 * context it receives; an unknown session gets 401, a bad code an error with "detail".
 * Run by ServerProcess: ChatServer LOG_FILE, on 127.0.0.2:443.
 */
public class ChatServer extends StandInServer {

    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    ChatServer(File logFile) throws Exception {
        super(logFile);
    }

    public static void main(String[] args) throws Exception {
        new ChatServer(new File(args[0])).serve("127.0.0.2");
    }

    @Override
    synchronized Response handle(HttpExchange exchange, String path, Map<String, String> query, JsonObject body) {
        switch (path) {
            case "/api/v1/auth/request-otp": {
                String email = body.get("email").getAsString();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return detail(422, "Enter a valid email address.");
                }
                String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
                mCodes.put(email, code);
                log("PhotoQ one-time code for " + email + ": " + code);
                return json(200, status("sent"));
            }
            case "/api/v1/auth/validate-otp": {
                String email = body.get("email").getAsString();
                if (!body.get("otp").getAsString().equals(mCodes.get(email))) {
                    return detail(400, "The code is not valid or has expired.");
                }
                mCodes.remove(email);
                String session = new BigInteger(96, mRandom).toString(16);
                String userId = "u-" + Integer.toHexString(email.hashCode());
                mSessions.put(session, userId);
                JsonObject response = status("ok");
                response.addProperty("user_id", userId);
                response.addProperty("session_id", session);
                return json(200, response);
            }
            case "/api/v1/chat": {
                if (!body.get("user_id").getAsString().equals(mSessions.get(body.get("session_id").getAsString()))) {
                    return detail(401, "Your session has expired.");
                }
                return new Response(200, "text/plain; charset=utf-8", reply(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    /**
     * a Markdown answer made from the question and the conversation so far
     */
    private static String reply(JsonObject body) {
        String input = body.get("input").getAsString();
        StringBuilder reply = new StringBuilder("## About your question\n");
        reply.append("You asked: **").append(input).append("**\n");
        int earlier = 0;
        for (JsonElement message : body.getAsJsonArray("context")) {
            earlier += message.getAsJsonObject().get("sender").getAsString().equals("user") ? 1 : 0;
        }
        reply.append("- Earlier questions in this chat: ").append(earlier).append('\n');
        String lower = input.toLowerCase(Locale.ROOT);
        if (lower.contains("phi2") || lower.contains("photosynth")) {
            reply.append("- `Phi2` is the share of absorbed light used in photosynthesis; healthy leaves reach about 0.7\n");
        } else if (lower.contains("spad") || lower.contains("chlorophyll")) {
            reply.append("- `SPAD` rises with the leaf's chlorophyll content\n");
        } else {
            reply.append("- Measure a few leaves per plot and compare their results\n");
        }
        return reply.toString();
    }

    private static JsonObject status(String status) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        return response;
    }

    private static Response detail(int code, String detail) {
        JsonObject response = new JsonObject();
        response.addProperty("detail", detail);
        return json(code, response);
    }
}
