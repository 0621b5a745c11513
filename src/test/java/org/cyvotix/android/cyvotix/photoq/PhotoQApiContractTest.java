/*
 * Checks the request bodies and URL that PhotoQApiContract builds for the chat service, parsing
 * the chat body back with Gson to inspect its fields.
 */
package org.cyvotix.android.cyvotix.photoq;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Arrays;

public class PhotoQApiContractTest {

    @Test
    public void theChatContextHoldsTheLastFourMessagesWithoutSystemOnes() {
        // The input text is padded with spaces to check that it is trimmed.
        JsonObject body = JsonParser.parseString(PhotoQApiContract.chatBody("u", "s", "  next  ", Arrays.asList(
                new PhotoQMessage(PhotoQMessage.Role.USER, "one"),
                new PhotoQMessage(PhotoQMessage.Role.ASSISTANT, "two"),
                new PhotoQMessage(PhotoQMessage.Role.USER, "three"),
                new PhotoQMessage(PhotoQMessage.Role.SYSTEM, "offline"),
                new PhotoQMessage(PhotoQMessage.Role.ASSISTANT, "four")))).getAsJsonObject();
        assertEquals("next", body.get("input").getAsString());
        // The window of the last four messages is taken before system messages are removed: of
        // two, three, offline and four, only offline is dropped, leaving three entries; "one" is
        // never in the window.
        assertEquals("[{\"sender\":\"assistant\",\"text\":\"two\"},{\"sender\":\"user\",\"text\":\"three\"},"
                + "{\"sender\":\"assistant\",\"text\":\"four\"}]", body.get("context").toString());
        // Repeated trailing slashes on the base URL collapse before the path is appended.
        assertEquals("https://api.chat-backend.example/api/v1/chat", PhotoQApiContract.chatUrl("https://api.chat-backend.example//"));
        // The email is trimmed and lowercased before it goes into the OTP request body.
        assertEquals("{\"email\":\"ada@x.example\"}", PhotoQApiContract.requestOtpBody(" Ada@X.example "));
    }
}
