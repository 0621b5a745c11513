/*
 * Checks SignedUrlExpiry.shouldRefreshProjects against one-project lists built with Gson, whose
 * project image or creator avatar carries a signed URL. The URLs cover the date-plus-lifetime
 * query style under two prefixes and the epoch-seconds Expires style, all measured against the
 * fixed NOW. Expired or nearly expired signatures must ask for a refresh. Valid, unsigned,
 * unreadable, absent, empty and null inputs must not.
 */
package org.cyvotix.android.cyvotix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.cyvotix.android.cyvotix.model.Project;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class SignedUrlExpiryTest {

    /** 2026-01-01T00:00:00Z */
    static final long NOW = 1767225600000L;

    static ArrayList<Project> projectWithImage(String url) {
        // A null url gives a project with no project_image at all.
        String json = url == null ? "{\"id\":1}" : "{\"id\":1,\"project_image\":{\"thumb\":\"" + url + "\"}}";
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, Project.class)));
    }

    static ArrayList<Project> projectWithAvatar(String url) {
        // The URL is placed in the creator's medium avatar, so that path is checked as well as the
        // project image.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(
                "{\"id\":1,\"creator\":{\"avatar\":{\"medium\":\"" + url + "\"}}}", Project.class)));
    }

    @Test
    public void expiredOrSoonExpiringSignaturesAskForARefresh() {
        // signed at 23:00 for one hour: expires exactly now
        assertTrue(SignedUrlExpiry.shouldRefreshProjects(projectWithImage(
                "https://s.example/a.png?X-Amz-Date=20251231T230000Z&X-Amz-Expires=3600"), NOW));
        // expires in two minutes, inside the margin
        assertTrue(SignedUrlExpiry.shouldRefreshProjects(projectWithAvatar(
                "https://s.example/a.png?X-Goog-Date=20251231T235800Z&X-Goog-Expires=240"), NOW));
        // Expires holds epoch seconds; NOW / 1000 - 1 is one second before now, so the signature
        // has expired.
        assertTrue(SignedUrlExpiry.shouldRefreshProjects(projectWithImage(
                "https://s.example/a.png?Expires=" + (NOW / 1000 - 1)), NOW));
    }

    @Test
    public void validUnsignedOrUnreadableUrlsDoNot() {
        // Signed at NOW for 86400 seconds, a full day, so it is far from expiring.
        assertFalse(SignedUrlExpiry.shouldRefreshProjects(projectWithImage(
                "https://s.example/a.png?X-Amz-Date=20260101T000000Z&X-Amz-Expires=86400"), NOW));
        assertFalse(SignedUrlExpiry.shouldRefreshProjects(projectWithImage("https://s.example/a.png"), NOW));
        // A non-numeric Expires value is skipped instead of being treated as expired.
        assertFalse(SignedUrlExpiry.shouldRefreshProjects(projectWithImage("https://s.example/a.png?Expires=soon"), NOW));
        assertFalse(SignedUrlExpiry.shouldRefreshProjects(projectWithImage(null), NOW));
        // An empty list and a null list both answer false.
        assertFalse(SignedUrlExpiry.shouldRefreshProjects(new ArrayList<>(), NOW));
        assertFalse(SignedUrlExpiry.shouldRefreshProjects(null, NOW));
    }
}
