package org.cyvotix.android.cyvotix.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.User;

/**
 * Project images and avatars come as signed urls; their hashes do not change when only the
 * signatures expire, so the projects must be downloaded again before that happens.
 */
public class SignedUrlExpiry {

    /**
     * urls that expire within this margin are treated as expired
     */
    static final long MARGIN_MS = 5 * 60 * 1000;

    /**
     * @return true if an image or avatar url of a project has expired or expires within the margin
     */
    public static boolean shouldRefreshProjects(ArrayList<Project> projects, long nowMillis) {
        // A null list, null projects, missing images or creators, and unsigned urls never ask for
        // a refresh. The first expiring url returns true.
        if (projects == null) {
            return false;
        }
        for (Project project : projects) {
            if (project == null) {
                continue;
            }
            Project.ProjectImage image = project.getProjectImage();
            if (image != null && (expired(image.getThumb(), nowMillis) || expired(image.getSmall(), nowMillis) || expired(image.getLarge(), nowMillis))) {
                return true;
            }
            User creator = project.getCreator();
            User.Avatar avatar = creator == null ? null : creator.getAvatar();
            if (avatar != null && (expired(avatar.getThumb(), nowMillis) || expired(avatar.getMedium(), nowMillis) || expired(avatar.getOriginal(), nowMillis))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expires=1700000000 gives 1700000000000 ms, which counts as expired from 1699999700000,
     * 300000 ms early.
     */
    private static boolean expired(String url, long nowMillis) {
        Long expiry = expiresAt(url);
        return expiry != null && expiry - MARGIN_MS <= nowMillis;
    }

    /**
     * expiry time in ms of a signed url (X-Amz-Date/X-Amz-Expires, X-Goog-Date/X-Goog-Expires or
     * Expires in epoch seconds), null for unsigned or unreadable urls
     */
    private static Long expiresAt(String url) {
        if (url == null || url.indexOf('?') < 0) {
            return null;
        }
        Map<String, String> query = new HashMap<>();
        // Pairs without "=" or with an empty name are skipped, and a repeated name keeps its last
        // value. Values are URL-decoded, so "%3A" reads as ":".
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int separator = pair.indexOf('=');
            if (separator > 0) {
                query.put(pair.substring(0, separator), URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        try {
            // X-Amz- is tried before X-Goog-, and a prefix counts only when both its Date and
            // Expires are present; its Expires is seconds after Date.
            for (String prefix : new String[]{"X-Amz-", "X-Goog-"}) {
                if (query.containsKey(prefix + "Date") && query.containsKey(prefix + "Expires")) {
                    // A new format is made on each call because SimpleDateFormat is not
                    // thread-safe; the date is read as UTC.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return format.parse(query.get(prefix + "Date")).getTime() + Long.parseLong(query.get(prefix + "Expires")) * 1000;
                }
            }
            if (query.containsKey("Expires")) {
                return Long.parseLong(query.get("Expires")) * 1000;
            }
        } catch (ParseException | NumberFormatException e) {
            // An unparsable date or a non-numeric Expires gives null, which counts as not expired.
            return null;
        }
        return null;
    }
}
