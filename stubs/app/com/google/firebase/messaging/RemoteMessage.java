/*
 * Holds a push message's fields as passed in, while Firebase's RemoteMessage is instead built from
 * a Bundle or its Builder.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for a Firebase push message (not served by the registries): sender, id, data payload
 * and an optional notification block.
 */
public class RemoteMessage {

    private final String mFrom;
    private final String mMessageId;
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(String from, String messageId, Map<String, String> data, Notification notification) {
        mFrom = from;
        mMessageId = messageId;
        mData = data == null ? Collections.<String, String>emptyMap() : data;
        mNotification = notification;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
