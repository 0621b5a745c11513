/*
 * Launches the app the way the launcher does, SplashActivity first and then the MainActivity it
 * starts. It checks which screen layout is visible and what title is set after drawer taps and
 * back presses. everyScreenWithALayoutOpens walks every Screen value. It first sets a user, a
 * current protocol and a project, so screens that read them have data.
 */
package org.cyvotix.android.cyvotix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.cyvotix.android.cyvotix.model.User;
import org.cyvotix.android.cyvotix.screens.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: SplashActivity, then the MainActivity it opens. */
    static MainActivity start() {
        // the platform installs the manifest's providers before the app runs; Robolectric leaves it to the host
        Robolectric.setupContentProvider(PicassoProvider.class, "org.cyvotix.android.cyvotix.com.squareup.picasso");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // SplashActivity starts MainActivity with an Intent. That exact Intent is replayed, so
        // MainActivity receives what the splash passed on.
        Intent main = shadowOf(splash).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs queued main-thread work, so the first screen is set up before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void settle() {
        // Advances the main looper by one second, running any posts delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startsOnLoginWhenLoggedOut() {
        MainActivity activity = start();
        // Without a logged-in user the first screen is Login.
        assertEquals("Login", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_projects).getVisibility());
    }

    @Test
    public void drawerItemOpensItsScreenAndBackReturnsToTheParent() {
        MainActivity activity = start();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Triggers the drawer item as a tap would.
        navigation.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        settle();
        assertEquals("Settings", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_settings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_login).getVisibility());

        activity.onBackPressed();
        settle();
        // Back from Settings lands on Projects, not on Login where the test began. The target is
        // the screen's parent, not the previous screen.
        assertEquals("Projects", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_settings).getVisibility());
    }

    /**
     * Minimal JSON for GSON to build a User. PROJECT embeds it as the creator.
     */
    static final String USER = "{\"id\":5,\"name\":\"Ada\",\"email\":\"ada@example.org\",\"auth_token\":\"t\","
            + "\"avatar\":{\"thumb\":\"file:///avatar.png\",\"medium\":\"file:///avatar.png\"}}";
    static final String PROJECT = "{\"id\":3,\"name\":\"Leaves\",\"description\":\"d\",\"creator\":" + USER
            + ",\"project_image\":{},\"protocols\":[],\"filters\":[]}";

    @Test
    public void everyScreenWithALayoutOpens() {
        // The user and protocol are set on the App before start, so the launch already finds them.
        App app = (App) RuntimeEnvironment.getApplication();
        app.setUser(App.GSON.fromJson(USER, User.class));
        app.updateCurrentProtocol(App.GSON.fromJson("{\"id\":1,\"name\":\"p\",\"protocol_json\":{}}", Protocol.class));
        MainActivity activity = start();
        Project project = App.GSON.fromJson(PROJECT, Project.class);
        activity.setProjectForMeasurement(project);
        for (Screen screen : Screen.values()) {
            // A layout id of 0 means the screen has no view of its own to check, so it is skipped.
            if (screen.getLayoutId() == 0) {
                continue;
            }
            // PROJECT needs its project passed in, so it goes through navigateToProject instead of
            // navigateTo.
            if (screen == Screen.PROJECT) {
                activity.navigateToProject(project);
            } else {
                activity.navigateTo(screen);
            }
            settle();
            // The screen name is the failure message, so a failing run tells which screen did not
            // show.
            assertEquals(screen.name(), View.VISIBLE, activity.findViewById(screen.getLayoutId()).getVisibility());
        }
    }
}
