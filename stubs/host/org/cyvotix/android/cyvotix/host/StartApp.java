package org.cyvotix.android.cyvotix.host;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.cyvotix.android.cyvotix.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

/**
 * The start command (stubs/start): it hosts the app under Robolectric with the server stand-ins
 * (Host), launches SplashActivity (or PhotoQActivity with -Dstart.activity=photoq) and performs the
 * user's actions from the file named by -Dactions, one a line:
 * tap ID, tap-text TEXT, long-tap-text TEXT, type ID TEXT, back, drawer [NAV_ID], menu ACTION_ID,
 * scroll ID, refresh ID, wait MS, show, screenshot FILE, and the host's own: push TITLE | BODY | URL | CATEGORY, background, foreground,
 * tap-notification, done ID, camera [FILE], gallery FILE, instrument-in-range, instrument-away, instrument-says TEXT, leaf in|out.
 * Permission and Bluetooth prompts are answered by allowing them. What the server stand-ins log, such as one-time codes, is shown as it comes.
 * An action that can't be performed prints why, and the run goes on.
 * The app's stored data is kept in app-data/ between runs (HostAppShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Host mHost;

    @Test
    public void run() throws Exception {
        // the screen draws its frames, which runs the views' animations, as a phone's does
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
        mHost = Host.start(HostAppShadow.STORE, "photoq".equals(System.getProperty("start.activity")));
        // with -Dactions.follow=true the file is read as it grows, until a line "quit"
        boolean follow = Boolean.getBoolean("actions.follow");
        try (BufferedReader actions = new BufferedReader(new FileReader(System.getProperty("actions"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = actions.readLine()) != null || follow) {
                printServerLog();
                if (line == null) {
                    mHost.waitFor(200);
                    continue;
                }
                line = line.trim();
                if (line.equals("quit")) {
                    break;
                }
                if (!line.isEmpty() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    try {
                        perform(line);
                    } catch (Exception e) {
                        // the action can't be performed: why, and the run goes on
                        System.out.println("! " + (e.getMessage() != null ? e.getMessage() : e));
                    }
                }
            }
        }
        printServerLog();
    }

    private void printServerLog() throws Exception {
        for (String line : mHost.serverLog().split("\n")) {
            if (!line.isEmpty()) {
                System.out.println("[server] " + line);
            }
        }
        if (SimulatedMultispeq.inRange() != null) {
            for (String line : SimulatedMultispeq.inRange().log().split("\n")) {
                if (!line.isEmpty()) {
                    System.out.println("[instrument] " + line);
                }
            }
        }
    }

    private void perform(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String argument = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "tap":
                mHost.tap(argument);
                break;
            case "tap-text":
                mHost.tapText(argument);
                break;
            case "type":
                mHost.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "back":
                mHost.back();
                break;
            case "drawer":
                if (argument.isEmpty()) {
                    mHost.openDrawer();
                } else {
                    ((NavigationView) mHost.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(mHost.id(argument), 0);
                }
                break;
            case "menu":
                mHost.menu(argument);
                break;
            case "scroll":
                mHost.scroll(argument);
                break;
            case "refresh":
                mHost.refresh(argument);
                break;
            case "long-tap-text":
                mHost.longTapText(argument);
                break;
            case "push": {
                // push TITLE | BODY | URL | CATEGORY, as the push service delivers it
                String[] fields = (argument + "|||").split("\\|", -1);
                mHost.push(fields[0].trim(), fields[1].trim().isEmpty() ? null : fields[1].trim(),
                        fields[2].trim().isEmpty() ? null : fields[2].trim(), fields[3].trim().isEmpty() ? null : fields[3].trim());
                break;
            }
            case "background":
                mHost.background(true);
                break;
            case "foreground":
                mHost.background(false);
                break;
            case "tap-notification":
                mHost.tapNotification();
                break;
            case "instrument-in-range":
                mHost.instrumentInRange(HostAppShadow.STORE, true);
                break;
            case "instrument-away":
                mHost.instrumentInRange(HostAppShadow.STORE, false);
                break;
            case "instrument-says":
                SimulatedMultispeq.inRange().say(argument);
                break;
            case "leaf":
                SimulatedMultispeq.inRange().setLeafInClamp(argument.equals("in"));
                break;
            case "done":
                mHost.done(argument);
                break;
            case "camera":
                mHost.camera(argument.isEmpty() ? null : new File(argument));
                break;
            case "gallery":
                mHost.gallery(new File(argument));
                break;
            case "wait":
                mHost.waitFor(Long.parseLong(argument));
                break;
            case "show":
                System.out.print(mHost.shown());
                break;
            case "screenshot":
                mHost.screenshot(argument);
                System.out.println("screenshot: " + argument);
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
        mHost.waitFor(300);
        printServerLog();
        for (Intent started : mHost.startedActivities()) {
            System.out.println("[host] the app starts " + started.getAction() + " " + (started.getData() != null ? started.getData() : ""));
        }
    }
}
