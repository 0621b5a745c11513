package org.cyvotix.android.cyvotix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.PhotoQActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host of the start command (stubs/start): it plays the part of the Android system around the
 * app under Robolectric. It launches SplashActivity (or PhotoQActivity with -Dstart.activity=photoq),
 * starts the app's server stand-in and performs the user's actions from the file named by -Dactions,
 * one a line:
 * tap ID, tap-text TEXT, type ID TEXT, back, drawer NAV_ID, menu ACTION_ID, dialog BUTTON_TEXT,
 * wait MS, show, screenshot FILE.
 * The app's stored data is kept in app-data/ between runs (HostAppShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Activity mActivity;
    private BufferedReader mServerLog;

    @Test
    public void run() throws Exception {
        File log = ServerProcess.startAppServer(HostAppShadow.STORE);
        mServerLog = new BufferedReader(new FileReader(log, StandardCharsets.UTF_8));
        mServerLog.skip(log.length());
        Robolectric.setupContentProvider(PicassoProvider.class, "org.cyvotix.android.cyvotix.com.squareup.picasso");
        if ("photoq".equals(System.getProperty("start.activity"))) {
            mActivity = Robolectric.buildActivity(PhotoQActivity.class).setup().get();
        } else {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent main = shadowOf(splash).getNextStartedActivity();
            mActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        }
        waitFor(500);
        // with -Dactions.follow=true the file is read as it grows, until a line "quit"
        boolean follow = Boolean.getBoolean("actions.follow");
        try (BufferedReader actions = new BufferedReader(new FileReader(System.getProperty("actions"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = actions.readLine()) != null || follow) {
                if (line == null) {
                    waitFor(200);
                    continue;
                }
                line = line.trim();
                if (line.equals("quit")) {
                    break;
                }
                if (!line.isEmpty() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    perform(line);
                }
            }
        }
        HostAppShadow.saveData(mActivity.getApplication());
    }

    private void perform(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String argument = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "tap":
                view(words[1]).performClick();
                break;
            case "tap-text":
                tapText(argument);
                break;
            case "type":
                ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                mActivity.onBackPressed();
                break;
            case "drawer":
                ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id(argument), 0);
                break;
            case "menu":
                mActivity.onOptionsItemSelected(((MainActivity) mActivity).getMenuItem(id(argument)));
                break;
            case "dialog":
                tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), argument);
                break;
            case "wait":
                waitFor(Long.parseLong(argument));
                return;
            case "show":
                show();
                break;
            case "screenshot":
                screenshot(argument);
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
        waitFor(300);
    }

    /**
     * lets the app's threads work while the main looper runs its messages; shows what the server
     * stand-ins log meanwhile, such as one-time codes
     */
    private void waitFor(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (String line = mServerLog.readLine(); line != null; line = mServerLog.readLine()) {
                System.out.println("[server] " + line);
            }
        }
    }

    private int id(String name) {
        int id = mActivity.getResources().getIdentifier(name, "id", mActivity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        return id;
    }

    /**
     * the shown view with that id, in a dialog if one is open
     */
    private View view(String name) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(mActivity.getWindow().getDecorView());
        for (View root : roots) {
            for (View view : views(root)) {
                if (view.getId() == id(name) && view.isShown()) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("no shown view " + name);
    }

    private void tapText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapText(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : mActivity.getWindow().getDecorView(), text);
    }

    private static void tapText(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no shown text " + text);
    }

    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int child = 0; child < group.getChildCount(); child++) {
                    views.add(group.getChildAt(child));
                }
            }
        }
        return views;
    }

    private void show() {
        System.out.println("[" + mActivity.getTitle() + "]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : mActivity.getWindow().getDecorView();
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
    }

    private void screenshot(String file) throws Exception {
        View root = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
