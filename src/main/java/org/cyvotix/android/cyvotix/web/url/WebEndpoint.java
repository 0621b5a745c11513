package org.cyvotix.android.cyvotix.web.url;

public enum WebEndpoint {
    LOGIN("sign_in.json"),
    ALL_PROJECTS("projects.json"),
    PROJECT_DETAIL("projects/"),
    MY_PROJECTS("users/active_projects.json"),
    PROTOCOLS("protocols.json"),
    PROTOCOLS_HASHES("protocols_hashes.json"),
    MACROS("macros/"),
    USER("users/info.json"),
    SEARCH("projects/search.json"),
    UPLOAD("projects/ID/data.json"),
    VERSION("https://raw.githubusercontent.com/sample-org/app-releases/android-app/version.json"),
    VERSION_GIT_ALL_RELEASES("https://raw.githubusercontent.com/sample-org/app-releases/android-app/version.json"),
    MULTISPEQ_FIRMWARE_RELEASES("https://raw.githubusercontent.com/sample-org/app-releases/android-app/version.json"),
    ACTIVE_PROJECTS_HASHES("users/active_projects_hashes.json"),
    PROJECTS_HASHES("projects_hashes.json"),
    REGISTER_GCM("register_devices.json"),
    UNREGISTER_GCM("deregister.json"),
    PROJECT_JOIN("projects/ID/join.json"),
    PROJECT_LEAVE("projects/ID/leave.json"),
    FIRMWARE_REPO("https://sample-org.example/instruments.json");

    private final String mUrlExtension;

    WebEndpoint(String urlExtension) {
        mUrlExtension = urlExtension;
    }

    // Absolute URLs are returned unchanged; relative ones are placed under the host's API path.
    public String url(String host, int apiVersion, String query) {
        if(mUrlExtension.startsWith("http://") || mUrlExtension.startsWith("https://")) {
            return mUrlExtension;
        }

        return String.format("%s/api/v%d/%s?%s", host, apiVersion, mUrlExtension, query);
    }

    // Like url(host, apiVersion, query), but fills the "ID" placeholder of the path first.
    public String url(String host, int apiVersion, String id, String query) {
        if(mUrlExtension.startsWith("http://") || mUrlExtension.startsWith("https://")) {
            return mUrlExtension;
        }

        // replaceAll treats "ID" as a regex and id as a replacement, so "$" or "\" in id
        // change or break the result. Every "ID" in the path is replaced, and paths without one
        // pass through unchanged.
        String urlExtension = mUrlExtension.replaceAll("ID", id);

        return String.format("%s/api/v%d/%s?%s", host, apiVersion, urlExtension, query);
    }
}
