/*
 * Routes each request in handle by Host header, then by path prefix: release info, placeholder
 * images, the sign-up page, the OTP sign-in under auth, and last the API calls, which need a
 * matching email and auth token. Changes to users, memberships, uploads and devices are written
 * back whole to the state file through save, and the constructor reads that file before the seed.
 * Sign-in challenges are held only in memory, so a restart forgets them. Because handle is
 * synchronized, requests run one at a time.
 */
package org.cyvotix.android.cyvotix.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's own server (https://server.example, API v3 and the OTP sign-in under
 * /api/v5/auth) and for the release host's version.json. It serves the endpoints the app calls from
 * its data: users, projects, protocols, memberships, uploads and registered devices, seeded from
 * stubs/server-data.json and kept in a state file. Project and protocol hashes are md5 sums of what
 * it serves, so they change with the item. Sign-in takes a user's email and password from the data;
 * the one-time code is written to the server's log. Images it names are plain placeholders.
 * Run by ServerProcess: AppServer STATE_FILE SEED_FILE LOG_FILE.
 */
public class AppServer extends StandInServer {

    private static final int PAGE_SIZE = 4;
    private static final int RESEND_AFTER = 30;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final File mStateFile;
    private final JsonObject mData;
    private final Map<String, JsonObject> mChallenges = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    AppServer(File stateFile, File seedFile, File logFile) throws IOException {
        super(logFile);
        mStateFile = stateFile;
        mData = JsonParser.parseString(Files.readString((stateFile.exists() ? stateFile : seedFile).toPath())).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        new AppServer(new File(args[0]), new File(args[1]), new File(args[2])).serve("127.0.0.1");
    }

    @Override
    synchronized Response handle(HttpExchange exchange, String path, Map<String, String> query, JsonObject body) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.startsWith("raw.githubusercontent.com")) {
            return path.endsWith("/version.json") ? json(200, mData.get("release")) : null;
        }
        if (path.startsWith("/images/")) {
            return new Response(200, "image/png", placeholderPng(path));
        }
        if (path.equals("/users/sign_up")) {
            return new Response(200, "text/html", "<html><body><h1>Sign up</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/api/v5/auth/")) {
            return auth(path.substring("/api/v5/auth/".length()), body);
        }
        if (!path.startsWith("/api/v3/")) {
            return null;
        }
        path = path.substring("/api/v3/".length());
        // credentials come in the query for reads and in the body otherwise
        String email = body != null && body.has("user_email") ? body.get("user_email").getAsString() : query.get("user_email");
        String token = body != null && body.has("user_token") ? body.get("user_token").getAsString() : query.get("user_token");
        JsonObject user = userByToken(email, token);
        if (user == null) {
            return status(401, "406", "Please log in again.");
        }
        int userId = user.get("id").getAsInt();
        switch (path) {
            case "users/info.json":
                return ok("user", publicUser(user, true));
            case "users/active_projects.json":
                return ok("projects", projects(member(userId), query.get("ids"), userId));
            case "users/active_projects_hashes.json":
                return ok("projects", hashes(projects(member(userId), null, userId)));
            case "projects.json":
                return page("projects", projects(mData.getAsJsonArray("projects"), null, userId), query);
            case "projects/search.json":
                return page("projects", search(URLDecoder.decode(query.getOrDefault("keyword", ""), StandardCharsets.UTF_8), userId), query);
            case "protocols.json":
                return ok("protocols", protocols(query.get("ids")));
            case "protocols_hashes.json":
                return page("protocols", hashes(protocols(null)), query);
            case "register_devices.json":
                body.remove("user_token");
                // a device is registered once: a new token takes the place of its old one
                removeDevices(body, "device_unique_id");
                mData.getAsJsonArray("devices").add(body);
                save();
                return status(200, "success", "Device registered");
            case "deregister.json":
                removeDevices(body, "device_token");
                save();
                return status(200, "success", "Device deregistered");
        }
        String[] parts = path.split("/");
        JsonObject project = parts.length == 3 && parts[0].equals("projects") ? find("projects", parts[1]) : null;
        if (project == null) {
            return null;
        }
        JsonArray members = project.getAsJsonArray("members");
        switch (parts[2]) {
            case "join.json":
                if (!project.get("is_open").getAsBoolean()) {
                    return status(200, "failed", "This project is not open to join.");
                }
                if (!members.contains(user.get("id"))) {
                    members.add(userId);
                }
                save();
                return status(200, "success", "You joined " + project.get("name").getAsString());
            case "leave.json":
                members.remove(user.get("id"));
                save();
                return status(200, "success", "You left " + project.get("name").getAsString());
            case "data.json":
                if (!members.contains(user.get("id"))) {
                    return status(200, "failed", "Join the project before contributing.");
                }
                JsonObject datum = new JsonObject();
                datum.addProperty("id", mData.getAsJsonArray("uploads").size() + 1);
                datum.addProperty("project_id", project.get("id").getAsInt());
                datum.addProperty("user_id", userId);
                datum.add("data", body.get("data"));
                mData.getAsJsonArray("uploads").add(datum);
                save();
                JsonObject response = new JsonObject();
                response.addProperty("status", "success");
                response.addProperty("notice", "Data uploaded");
                response.add("datum", datum);
                return json(200, response);
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // sign-in

    private Response auth(String action, JsonObject body) throws IOException {
        switch (action) {
            case "login": {
                JsonObject credentials = body.getAsJsonObject("user");
                JsonObject user = find("users", "email", credentials.get("email").getAsString());
                if (user == null || !user.get("password").getAsString().equals(credentials.get("password").getAsString())) {
                    return status(401, "failed", "Invalid email or password.");
                }
                JsonObject challenge = new JsonObject();
                challenge.addProperty("user_id", user.get("id").getAsInt());
                String id = new BigInteger(64, mRandom).toString(16);
                mChallenges.put(id, challenge);
                sendCode(challenge, user.get("email").getAsString());
                JsonObject response = new JsonObject();
                response.addProperty("status", "otp_required");
                response.addProperty("challenge_id", id);
                response.addProperty("email", user.get("email").getAsString());
                response.addProperty("resend_after", RESEND_AFTER);
                response.addProperty("expires_in", 600);
                return json(202, response);
            }
            case "verify": {
                JsonObject challenge = mChallenges.get(body.get("challenge_id").getAsString());
                if (challenge == null || !challenge.get("code").getAsString().equals(body.get("otp").getAsString())) {
                    return status(422, "failed", "The code is not valid.");
                }
                mChallenges.remove(body.get("challenge_id").getAsString());
                JsonObject user = find("users", challenge.get("user_id").getAsString());
                user.addProperty("auth_token", new BigInteger(128, mRandom).toString(16));
                save();
                return ok("user", publicUser(user, true));
            }
            case "resend": {
                JsonObject challenge = mChallenges.get(body.get("challenge_id").getAsString());
                if (challenge == null) {
                    return status(422, "failed", "Log in again to get a new code.");
                }
                long wait = RESEND_AFTER - (System.currentTimeMillis() - challenge.get("sent").getAsLong()) / 1000;
                if (wait > 0) {
                    JsonObject response = new JsonObject();
                    response.addProperty("status", "failed");
                    response.addProperty("retry_after", wait);
                    response.addProperty("notice", "Wait " + wait + " seconds before asking for a new code.");
                    return json(429, response);
                }
                sendCode(challenge, find("users", challenge.get("user_id").getAsString()).get("email").getAsString());
                JsonObject response = new JsonObject();
                response.addProperty("status", "otp_resent");
                response.addProperty("resend_after", RESEND_AFTER);
                return json(200, response);
            }
        }
        return null;
    }

    private void sendCode(JsonObject challenge, String email) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            code.append(alphabet.charAt(mRandom.nextInt(alphabet.length())));
        }
        challenge.addProperty("code", code.toString());
        challenge.addProperty("sent", System.currentTimeMillis());
        log("one-time code for " + email + ": " + code);
    }

    // ---------------------------------------------------------------------------------------------
    // data

    /**
     * removes the registered devices whose field equals the request's
     */
    private void removeDevices(JsonObject request, String field) {
        JsonArray devices = mData.getAsJsonArray("devices");
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).getAsJsonObject().get(field).equals(request.get(field))) {
                devices.remove(i);
            }
        }
    }

    private JsonObject find(String table, String id) {
        return find(table, "id", id);
    }

    private JsonObject find(String table, String field, String value) {
        for (JsonElement item : mData.getAsJsonArray(table)) {
            if (item.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userByToken(String email, String token) {
        JsonObject user = email == null ? null : find("users", "email", email);
        return user != null && user.has("auth_token") && user.get("auth_token").getAsString().equals(token) ? user : null;
    }

    private JsonArray member(int userId) {
        JsonArray projects = new JsonArray();
        for (JsonElement project : mData.getAsJsonArray("projects")) {
            if (project.getAsJsonObject().getAsJsonArray("members").contains(new JsonPrimitive(userId))) {
                projects.add(project);
            }
        }
        return projects;
    }

    /**
     * the projects as the app reads them, limited to the comma separated ids if given
     */
    private JsonArray projects(JsonArray stored, String ids, int userId) {
        JsonArray projects = new JsonArray();
        for (JsonElement element : stored) {
            JsonObject project = element.getAsJsonObject();
            if (ids != null && !("," + ids).contains("," + project.get("id").getAsString() + ",")) {
                continue;
            }
            JsonObject served = project.deepCopy();
            served.remove("members");
            served.remove("creator_id");
            int id = project.get("id").getAsInt();
            served.add("creator", publicUser(find("users", project.get("creator_id").getAsString()), false));
            JsonObject image = new JsonObject();
            for (String size : new String[]{"thumb", "small", "large"}) {
                image.addProperty(size, "https://server.example/images/project-" + id + "-" + size + ".png");
            }
            served.add("project_image", image);
            served.add("protocols", protocols(project.get("protocol_ids").getAsString()));
            served.remove("protocol_ids");
            int count = 0;
            for (JsonElement upload : mData.getAsJsonArray("uploads")) {
                count += upload.getAsJsonObject().get("project_id").getAsInt() == id ? 1 : 0;
            }
            served.addProperty("data_count", count);
            served.addProperty("md5hash", md5(served));
            served.addProperty("is_contributed", project.getAsJsonArray("members").contains(new JsonPrimitive(userId)));
            projects.add(served);
        }
        return projects;
    }

    private JsonArray search(String keyword, int userId) {
        JsonArray found = new JsonArray();
        for (JsonElement project : projects(mData.getAsJsonArray("projects"), null, userId)) {
            String text = (project.getAsJsonObject().get("name").getAsString() + " "
                    + project.getAsJsonObject().get("description").getAsString()).toLowerCase(Locale.ROOT);
            if (text.contains(keyword.toLowerCase(Locale.ROOT))) {
                found.add(project);
            }
        }
        return found;
    }

    private JsonArray protocols(String ids) {
        JsonArray protocols = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("protocols")) {
            JsonObject protocol = element.getAsJsonObject();
            if (ids == null || ("," + ids).contains("," + protocol.get("id").getAsString() + ",")) {
                JsonObject served = protocol.deepCopy();
                served.addProperty("md5hash", md5(served));
                protocols.add(served);
            }
        }
        return protocols;
    }

    private static JsonArray hashes(JsonArray items) {
        JsonArray hashes = new JsonArray();
        for (JsonElement item : items) {
            JsonObject hash = new JsonObject();
            hash.add("id", item.getAsJsonObject().get("id"));
            hash.add("md5hash", item.getAsJsonObject().get("md5hash"));
            hashes.add(hash);
        }
        return hashes;
    }

    private JsonObject publicUser(JsonObject stored, boolean withToken) {
        JsonObject user = stored.deepCopy();
        user.remove("password");
        if (!withToken) {
            user.remove("auth_token");
        }
        int id = stored.get("id").getAsInt();
        JsonObject avatar = new JsonObject();
        for (String size : new String[]{"original", "thumb", "medium"}) {
            avatar.addProperty(size, "https://server.example/images/avatar-" + id + "-" + size + ".png");
        }
        user.add("avatar", avatar);
        user.addProperty("projects", member(id).size());
        int contributions = 0;
        for (JsonElement upload : mData.getAsJsonArray("uploads")) {
            contributions += upload.getAsJsonObject().get("user_id").getAsInt() == id ? 1 : 0;
        }
        user.addProperty("contributions", contributions);
        return user;
    }

    private void save() throws IOException {
        Files.writeString(mStateFile.toPath(), GSON.toJson(mData));
    }

    private static String md5(JsonElement item) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(GSON.toJson(item).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // replies

    private static Response ok(String field, JsonElement value) {
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.add(field, value);
        return json(200, response);
    }

    private static Response page(String field, JsonArray items, Map<String, String> query) {
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            slice.add(items.get(i));
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.addProperty("page", page);
        response.addProperty("total_pages", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        response.add(field, slice);
        return json(200, response);
    }
}
