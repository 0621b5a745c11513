package org.cyvotix.android.cyvotix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.PhotoQActivity;
import org.cyvotix.android.cyvotix.SplashActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part around the app under Robolectric, shared by the start command and the tests: it
 * starts the server stand-ins and the app as the launcher does, lets time pass, and acts on the
 * shown views as a user would.
 */
public final class Host {

    public final Activity activity;
    private final BufferedReader mServerLog;
    private final StringBuilder mServerLines = new StringBuilder();

    private Host(Activity activity, File serverLog) throws Exception {
        this.activity = activity;
        mServerLog = new BufferedReader(new FileReader(serverLog, StandardCharsets.UTF_8));
        mServerLog.skip(serverLog.length());
    }

    /**
     * starts the server stand-ins with their state in directory, then the app: SplashActivity and
     * the MainActivity it opens, or PhotoQActivity
     */
    public static Host start(File directory, boolean photoq) throws Exception {
        File log = ServerProcess.startAppServer(directory);
        // the platform installs the manifest's providers before the app runs
        Robolectric.setupContentProvider(PicassoProvider.class, "org.cyvotix.android.cyvotix.com.squareup.picasso");
        Activity activity;
        if (photoq) {
            activity = Robolectric.buildActivity(PhotoQActivity.class).setup().get();
        } else {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent main = shadowOf(splash).getNextStartedActivity();
            activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        }
        // a browser, as the device has, for the pages the app opens
        ComponentName browser = new ComponentName("org.cyvotix.host.browser", "Browser");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("https");
        pages.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, pages);
        Host host = new Host(activity, log);
        host.waitFor(500);
        return host;
    }

    /**
     * lets the app's threads work while the main looper runs its messages
     */
    public void waitFor(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * lines the server stand-ins logged since the last call
     */
    public String serverLog() throws Exception {
        for (String line = mServerLog.readLine(); line != null; line = mServerLog.readLine()) {
            mServerLines.append(line).append('\n');
        }
        String lines = mServerLines.toString();
        mServerLines.setLength(0);
        return lines;
    }

    /**
     * the activities the app started since the last call, such as the browser or the camera
     */
    public List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            started.add(next);
        }
        ShadowApplication application = shadowOf(activity.getApplication());
        for (Intent next = application.getNextStartedActivity(); next != null; next = application.getNextStartedActivity()) {
            started.add(next);
        }
        return started;
    }

    public int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        return id;
    }

    /**
     * the open dialog's window, or else the activity's
     */
    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /**
     * the shown view with that id
     */
    public View view(String name) {
        for (View view : views(root())) {
            if (view.getId() == id(name) && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no shown view " + name);
    }

    public void tap(String name) throws Exception {
        view(name).performClick();
        waitFor(300);
    }

    public void type(String name, String text) throws Exception {
        ((EditText) view(name)).setText(text);
        waitFor(100);
    }

    /**
     * clicks the shown text, or the clickable view that holds it
     */
    public void tapText(String text) throws Exception {
        for (View view : views(root())) {
            if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                waitFor(300);
                return;
            }
        }
        throw new IllegalArgumentException("no shown text " + text);
    }

    /**
     * the title and every shown text, a line each
     */
    public String shown() {
        StringBuilder shown = new StringBuilder("[" + activity.getTitle() + "]\n");
        for (View view : views(root())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                shown.append("  ").append(((TextView) view).getText()).append('\n');
            }
        }
        return shown.toString();
    }

    public void screenshot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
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
}
