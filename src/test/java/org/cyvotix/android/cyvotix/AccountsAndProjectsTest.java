/*
 * Robolectric tests that drive the app's screens through a Host helper against a server process
 * whose data the tests read and rewrite as server.json in a temporary folder. They cover login
 * with password and one-time code, project search and opening, discover paging, memberships
 * changed on the server, joining and leaving, profile and logout, settings and release notices.
 * Static helpers log in, search, trigger pull-to-refresh and read server state. Assertions check
 * shown text, the server's request log and the projects cached in App.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.cyvotix.android.cyvotix.host.Host;
import org.cyvotix.android.cyvotix.host.ServerProcess;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account and project jobs, run through the screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndProjectsTest {

    /**
     * The account in the server data; the one-time-code regex and the discover request check both
     * embed it.
     */
    static final String EMAIL = "ada@cyvotix.example";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Logs in through the login and one-time-code screens, with the code from the server's log. */
    static void login(Host host) throws Exception {
        login(host, EMAIL, "leaf-2026");
    }

    static void login(Host host, String email, String password) throws Exception {
        host.type("user", email);
        host.type("pass", password);
        host.tap("bt_login");
        // The fixed wait lets the login request finish, so the one-time code is already in the
        // server log when it is read.
        host.waitFor(1500);
        // Takes the first run of word characters after the email and a colon-space in the log as
        // the code.
        Matcher code = Pattern.compile(email + ": (\\w+)").matcher(host.serverLog());
        assertTrue("no code in the server log", code.find());
        host.type("otp_code", code.group(1));
        host.tap("bt_verify_otp");
        host.waitFor(2500);
    }

    /**
     * Starts the app, logs in and taps bt_get_started to leave the welcome screen, ending on the
     * projects screen.
     */
    static Host loggedIn(File folder) throws Exception {
        Host host = Host.start(folder, false);
        login(host);
        host.tap("bt_get_started");
        host.waitFor(2000);
        return host;
    }

    /**
     * The cast holds only while the test application is the App class.
     */
    static App app(Host host) {
        return (App) host.activity.getApplication();
    }

    static void search(Host host, String text) throws Exception {
        ((SearchView) ((MainActivity) host.activity).getMenuItem(R.id.action_search).getActionView()).setQuery(text, false);
        host.waitFor(1500);
    }

    static void pullToRefresh(Host host, int layout) throws Exception {
        // Reflection reads SwipeRefreshLayout's private mListener field and calls onRefresh
        // directly, so the refresh runs without a drag gesture; if the library renames that field,
        // getDeclaredField throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.activity.findViewById(layout))).onRefresh();
        host.waitFor(2000);
    }

    /**
     * Returns the server's data file from the folder, so tests can inspect or edit memberships.
     */
    static String serverState(File folder) throws Exception {
        return Files.readString(new File(folder, "server.json").toPath());
    }

    @Test
    public void logInWithPasswordAndOneTimeCode() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        host.type("user", EMAIL);
        host.type("pass", "wrong");
        host.tap("bt_login");
        host.waitFor(1500);
        // A wrong password shows the server's message as an error on the password field.
        assertEquals("Invalid email or password.", ((EditText) host.view("pass")).getError().toString());

        host.type("pass", "leaf-2026");
        // Editing the field clears the error before the next attempt.
        assertNull("typing drops the error", ((EditText) host.view("pass")).getError());
        host.tap("bt_login");
        host.waitFor(1500);
        // A three-letter code is rejected by the length check, and the error is checked without
        // waiting for any request.
        host.type("otp_code", "ABC");
        host.tap("bt_verify_otp");
        assertEquals(host.activity.getString(R.string.otp_invalid_length), ((EditText) host.view("otp_code")).getError().toString());

        Matcher code = Pattern.compile(EMAIL + ": (\\w+)").matcher(host.serverLog());
        assertTrue(code.find());
        host.type("otp_code", code.group(1));
        host.tap("bt_verify_otp");
        host.waitFor(2500);
        assertTrue(host.shown(), host.shown().contains("Welcome Ada Lovelace"));
        // After login the app holds the account's 2 projects and 3 protocols.
        assertEquals(2, app(host).getProjects().size());
        assertEquals(3, app(host).getProtocols().size());
    }

    @Test
    public void registerOpensTheSignUpPage() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        host.tap("bt_register");
        List<Intent> started = host.startedActivities();
        // Register starts an ACTION_VIEW intent for the server's sign-up page and opens no screen
        // of its own.
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals("https://server.example/users/sign_up", started.get(0).getDataString());
    }

    @Test
    public void projectsAreFilteredBySearchAndOpenOnTap() throws Exception {
        Host host = loggedIn(folder.getRoot());
        assertTrue(host.shown().contains("Maize Leaf Health"));
        // A search for "rice" hides the projects that do not match, which leaves the rice project
        // to tap.
        search(host, "rice");
        assertFalse(host.shown().contains("Maize Leaf Health"));
        host.tapText("Rice Paddy Nitrogen");
        host.waitFor(1000);
        assertTrue(host.view("screen_project").isShown());
        // A joined project opens with its take-measurement button shown.
        assertTrue(host.view("bt_take_measurement").isShown());
    }

    @Test
    public void discoverAppendsPagesAndSearchesByKeyword() throws Exception {
        Host host = loggedIn(folder.getRoot());
        host.tapText("Projects");
        ((NavigationView) host.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_discover, 0);
        host.waitFor(3000);
        RecyclerView list = host.activity.findViewById(R.id.screen_discover_recyclerview);
        // the next page fails while the server is away; the next scroll asks for it again
        int shown = list.getAdapter().getItemCount();
        // With the server stopped, the page request made by the next scroll fails.
        ServerProcess.stopAppServer();
        list.scrollBy(0, 5000);
        host.waitFor(1500);
        // An unchanged count means the loading row added for the failed page was removed again.
        assertEquals("no loading row is left", shown, list.getAdapter().getItemCount());
        ServerProcess.startAppServer(folder.getRoot());
        list.scrollBy(0, -100);
        // Three long scrolls, each waited out, load the remaining pages until all 9 projects are
        // listed.
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, 5000);
            host.waitFor(1500);
        }
        assertEquals("all three pages", 9, list.getAdapter().getItemCount());

        search(host, "cassava");
        // A keyword search narrows discover to the single matching project.
        assertEquals(1, list.getAdapter().getItemCount());
        host.tapText("Cassava Mosaic Survey");
        host.waitFor(1000);
        assertTrue(host.view("screen_project").isShown());
        // A project found in discover and not joined opens with measuring disabled.
        assertFalse(host.view("bt_take_measurement").isEnabled());
    }

    @Test
    public void projectsLeftAndJoinedElsewhereAreListedOnRefresh() throws Exception {
        Host host = loggedIn(folder.getRoot());
        // on the web, Ada leaves both her projects and joins Sorghum Heat Stress
        JsonObject data = JsonParser.parseString(serverState(folder.getRoot())).getAsJsonObject();
        for (JsonElement project : data.getAsJsonArray("projects")) {
            JsonArray members = project.getAsJsonObject().getAsJsonArray("members");
            // Member id 5 is the logged-in account; it is removed from every project and added
            // only to project 6.
            members.remove(new JsonPrimitive(5));
            if (project.getAsJsonObject().get("id").getAsInt() == 6) {
                members.add(5);
            }
        }
        Files.writeString(new File(folder.getRoot(), "server.json").toPath(), data.toString());
        // The server is started again on the folder after the file is rewritten, so the edited
        // data is what the refresh gets.
        ServerProcess.startAppServer(folder.getRoot());
        pullToRefresh(host, R.id.screen_projects);
        assertTrue(host.shown(), host.shown().contains("Sorghum Heat Stress"));
        // The refresh replaces the cached list, so the projects left elsewhere are dropped and
        // only the one joined remains.
        assertEquals(1, app(host).getProjects().size());
    }

    @Test
    public void theNextUserFindsDiscoverAsAtStart() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        // A second account logs in, searches discover for "tea" and logs out from the profile,
        // leaving search and paging state behind.
        login(host, "ben@cyvotix.example", "canopy-77");
        host.tap("bt_get_started");
        host.waitFor(2000);
        NavigationView drawer = host.activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_discover, 0);
        host.waitFor(3000);
        search(host, "tea");
        drawer.getHeaderView(0).performClick();
        host.waitFor(1000);
        host.tap("bt_logout");
        host.waitFor(1000);

        login(host);
        host.tap("bt_get_started");
        host.waitFor(2000);
        // The result is discarded so that the next read covers only the discover requests; this
        // relies on serverLog returning just the entries since the previous call.
        host.serverLog();
        drawer.getMenu().performIdentifierAction(R.id.nav_discover, 0);
        host.waitFor(3000);
        String requests = host.serverLog();
        // The new account's discover request uses its own email and starts at page 1, so the
        // previous user's search and paging were not carried over.
        assertTrue(requests, requests.contains("GET /api/v3/projects.json?all=1&user_email=" + EMAIL) && requests.contains("&page=1&"));
        assertTrue(host.shown(), host.shown().contains("Bean Drought Trial"));
    }

    @Test
    public void joinAndLeaveChangeTheMembershipOnTheServer() throws Exception {
        Host host = loggedIn(folder.getRoot());
        ((NavigationView) host.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_discover, 0);
        host.waitFor(3000);
        host.tapText("Bean Drought Trial");
        host.tap("bt_project_join");
        host.waitFor(2500);
        // Join posts to the project's join endpoint, then the project joins the list and the cache
        // grows to 3.
        assertTrue(host.serverLog().contains("POST /api/v3/projects/2/join.json"));
        assertTrue(host.shown(), host.shown().contains("Bean Drought Trial"));
        assertEquals(3, app(host).getProjects().size());

        host.tapText("Bean Drought Trial");
        host.tap("bt_project_leave");
        // Confirms the leave dialog.
        host.tapText("Leave");
        host.waitFor(2000);
        assertTrue(host.serverLog().contains("DELETE /api/v3/projects/2/leave.json"));
        // The list is refreshed before checking that the left project is gone.
        pullToRefresh(host, R.id.screen_projects);
        assertFalse(host.shown().contains("Bean Drought Trial"));
        // On the server, the second project entry keeps only member 7 once the logged-in account
        // has left.
        assertEquals("[7]", JsonParser.parseString(serverState(folder.getRoot())).getAsJsonObject()
                .getAsJsonArray("projects").get(1).getAsJsonObject().get("members").toString());
    }

    @Test
    public void profileShowsTheUserAndLogsOut() throws Exception {
        Host host = loggedIn(folder.getRoot());
        ((NavigationView) host.activity.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        host.waitFor(2000);
        String shown = host.shown();
        assertTrue(shown, shown.contains("Field Lab North"));
        assertTrue(shown, shown.contains(EMAIL));
        pullToRefresh(host, R.id.screen_profile);
        // A refresh on the profile screen fetches the user info again.
        assertTrue(host.serverLog().contains("GET /api/v3/users/info.json"));

        host.tap("bt_logout");
        host.waitFor(1000);
        // Logout returns to the screen titled Login, and App reports no logged-in user.
        assertEquals("Login", host.activity.getTitle().toString());
        assertFalse(app(host).isLoggedIn());
    }

    @Test
    public void settingsPersistAndWifiOnlyStopsDownloadsOnMobile() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        ((NavigationView) host.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        host.waitFor(600);
        // Internet use is allowed until the Wi-Fi-only box is ticked.
        assertTrue(app(host).isInetAllowed());
        host.tap("checkbox_wifi_only");
        host.tap("checkbox_measurement_autocommit");
        assertFalse("Robolectric's network is mobile", app(host).isInetAllowed());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.activity)
                .getBoolean(host.activity.getString(R.string.settings_connection_wifionly), false));

        // A newly built activity reads the saved preferences: Wi-Fi-only stays ticked, autocommit
        // stays unticked after the tap, and barcode autocapture keeps its checked default.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((CheckBox) restarted.findViewById(R.id.checkbox_wifi_only)).isChecked());
        assertFalse(((CheckBox) restarted.findViewById(R.id.checkbox_measurement_autocommit)).isChecked());
        assertTrue(((CheckBox) restarted.findViewById(R.id.checkbox_barcode_autocapture)).isChecked());
    }

    @Test
    public void aNewerReleaseIsAnnouncedAtStart() throws Exception {
        Host host = Host.start(folder.getRoot(), false);
        host.waitFor(1000);
        // With the server data as first started, the newer-release notice is shown.
        assertTrue(host.shown().contains("A new version of the app is available"));

        Files.writeString(new File(folder.getRoot(), "server.json").toPath(),
                Files.readString(new File("stubs/server-data.json").toPath()).replace("\"code\": 5001", "\"code\": 5000"));
        Host current = Host.start(folder.getRoot(), false);
        current.waitFor(1000);
        assertFalse(current.shown().contains("A new version of the app is available"));
    }
}
