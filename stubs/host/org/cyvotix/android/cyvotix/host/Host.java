package org.cyvotix.android.cyvotix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;

import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.MyFirebaseMessagingService;
import org.cyvotix.android.cyvotix.PhotoQActivity;
import org.cyvotix.android.cyvotix.SplashActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The host's part around the app under Robolectric, shared by the start command and the tests: it
 * starts the server stand-ins and the app as the launcher does, lets time pass, and acts on the
 * shown views as a user would.
 */
public final class Host {

    public final Activity activity;
    private final ActivityController<? extends Activity> mController;
    private final MyFirebaseMessagingService mMessaging;
    private final BufferedReader mServerLog;
    private final BufferedReader mChatLog;
    private final File mGranted;
    private final File mBluetooth;
    private List<String> mBluetoothState;
    private boolean mBackground;
    private boolean mDiscovering;
    private long mDiscoveryStarted;
    private ShadowActivity.PermissionsRequest mAnsweredPermissions;
    private int mToastsShown;
    private final StringBuilder mServerLines = new StringBuilder();

    private Host(ActivityController<? extends Activity> controller, File serverLog, File granted, File bluetooth) throws Exception {
        mGranted = granted;
        mBluetooth = bluetooth;
        mChatLog = new BufferedReader(new FileReader(new File(serverLog.getParentFile(), "chat.log"), StandardCharsets.UTF_8));
        mChatLog.skip(new File(serverLog.getParentFile(), "chat.log").length());
        mController = controller;
        activity = controller.get();
        // the push service starts the app's messaging service, which gets its token on the first start
        mMessaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        mServerLog = new BufferedReader(new FileReader(serverLog, StandardCharsets.UTF_8));
        mServerLog.skip(serverLog.length());
    }

    /**
     * starts the server stand-ins with their state in directory, then the app: SplashActivity and
     * the MainActivity it opens, or PhotoQActivity
     */
    public static Host start(File directory, boolean photoq) throws Exception {
        File log = ServerProcess.startAppServer(directory);
        ServerProcess.startChatServer(directory);
        // the instrument stays where it was put between runs
        SimulatedMultispeq.setInRange(new File(directory, "instrument-in-range").exists());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Bluetooth stays switched on, and what was paired stays paired, as the permissions
        // the user granted in earlier runs stay granted
        File bluetooth = new File(directory, "bluetooth");
        if (bluetooth.exists()) {
            List<String> state = Files.readAllLines(bluetooth.toPath());
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(state.contains("on"));
            Set<BluetoothDevice> paired = new HashSet<>();
            for (String address : state.subList(1, state.size())) {
                paired.add(adapter.getRemoteDevice(address));
            }
            shadowOf(adapter).setBondedDevices(paired);
        }
        File granted = new File(directory, "granted-permissions");
        if (granted.exists()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Files.readAllLines(granted.toPath()).toArray(new String[0]));
        }
        // the device's identity, which Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c7a9b2d4e61");
        // the platform installs the manifest's providers before the app runs
        Robolectric.setupContentProvider(PicassoProvider.class, "org.cyvotix.android.cyvotix.com.squareup.picasso");
        // FileProvider keeps the paths of the first app it served, and Robolectric keeps statics between runs
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("org.cyvotix.android.cyvotix.provider", PackageManager.GET_META_DATA));
        ActivityController<? extends Activity> controller;
        if (photoq) {
            controller = Robolectric.buildActivity(PhotoQActivity.class).setup();
        } else {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent main = shadowOf(splash).getNextStartedActivity();
            controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        }
        Activity activity = controller.get();
        // a browser, as the device has, for the pages the app opens
        ComponentName browser = new ComponentName("org.cyvotix.host.browser", "Browser");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("https");
        pages.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, pages);
        Host host = new Host(controller, log, granted, bluetooth);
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
            answerPrompts();
            discover();
            keepBluetooth();
        }
    }

    /**
     * notes whether Bluetooth is on, and the paired devices, for the next start
     */
    private void keepBluetooth() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> state = new ArrayList<>(List.of(adapter.isEnabled() ? "on" : "off"));
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            state.add(device.getAddress());
        }
        if (!state.equals(mBluetoothState)) {
            Files.write(mBluetooth.toPath(), state);
            mBluetoothState = state;
        }
    }

    /**
     * the user allows what the app asks for: permissions and switching Bluetooth on
     */
    private void answerPrompts() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != mAnsweredPermissions) {
            mAnsweredPermissions = request;
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            try {
                Files.write(mGranted.toPath(), List.of(request.requestedPermissions), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // the permission dialog is answered above
        while (shadowOf(activity).peekNextStartedActivityForResult() != null && PackageManager.ACTION_REQUEST_PERMISSIONS
                .equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        Intent next = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                : shadowOf(activity).peekNextStartedActivityForResult().intent;
        if (next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
        }
    }

    /**
     * while the app discovers, the instrument in range is found; discovery ends after a while
     */
    private void discover() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        long now = SystemClock.uptimeMillis();
        if (adapter.isDiscovering() && !mDiscovering) {
            mDiscovering = true;
            mDiscoveryStarted = now;
            activity.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            if (SimulatedMultispeq.inRange() != null) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(SimulatedMultispeq.ADDRESS));
                found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -55);
                activity.getApplication().sendBroadcast(found);
            }
        } else if (mDiscovering && (!adapter.isDiscovering() || now - mDiscoveryStarted > 8000)) {
            mDiscovering = false;
            adapter.cancelDiscovery();
            activity.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    /**
     * puts the instrument in range of the phone, or takes it away; it stays so between runs
     */
    public void instrumentInRange(File directory, boolean inRange) throws Exception {
        File marker = new File(directory, "instrument-in-range");
        if (inRange) {
            marker.createNewFile();
        } else {
            marker.delete();
        }
        SimulatedMultispeq.setInRange(inRange);
    }

    /**
     * delivers a push message to the app as the push service does
     */
    public void push(String title, String body, String url, String category) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("url", url);
        data.put("category", category);
        mMessaging.onMessageReceived(new RemoteMessage("push-service", "m" + System.nanoTime(), data,
                new RemoteMessage.Notification(title, body)));
        waitFor(300);
    }

    /**
     * the user leaves the app (home), or comes back to it
     */
    public void background(boolean background) throws Exception {
        if (background && !mBackground) {
            mController.pause().stop();
        } else if (!background && mBackground) {
            mController.restart().resume();
        }
        mBackground = background;
        waitFor(300);
    }

    /**
     * taps the latest system notification: its activity starts, and the activity it opens gets
     * the intent in the app's task
     */
    public void tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        Intent intent = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        mController.newIntent(shadowOf(splash).getNextStartedActivity());
        background(false);
    }

    /**
     * lines the server stand-ins logged since the last call
     */
    public String serverLog() throws Exception {
        for (String line = mServerLog.readLine(); line != null; line = mServerLog.readLine()) {
            mServerLines.append(line).append('\n');
        }
        for (String line = mChatLog.readLine(); line != null; line = mChatLog.readLine()) {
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
        int id = id(name);
        for (View view : views(root())) {
            if (view.getId() == id && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no shown view " + name);
    }

    public void tap(String name) throws Exception {
        click(view(name), name);
    }

    /**
     * clicks the view as a finger does: a view that is not enabled takes no tap
     */
    private void click(View view, String what) throws Exception {
        if (!view.isEnabled()) {
            System.out.println(what + " is not enabled");
            return;
        }
        view.performClick();
        waitFor(300);
    }

    /**
     * taps the toolbar's item: only a shown item can be tapped, and the item's own invocation runs
     * (a collapsible action view, such as Search, expands)
     */
    public void menu(String name) throws Exception {
        Menu menu = null;
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof Toolbar && view.isShown()) {
                menu = ((Toolbar) view).getMenu();
            }
        }
        MenuItem item = menu == null ? null : menu.findItem(id(name));
        if (item == null || !item.isVisible()) {
            throw new IllegalArgumentException("no shown toolbar item " + name);
        }
        if (!item.isEnabled()) {
            System.out.println(name + " is not enabled");
            return;
        }
        menu.performIdentifierAction(item.getItemId(), 0);
        waitFor(300);
    }

    /**
     * opens the navigation drawer, as a tap on the toolbar's drawer button does
     */
    public void openDrawer() throws Exception {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof DrawerLayout) {
                ((DrawerLayout) view).openDrawer(GravityCompat.START);
            }
        }
        waitFor(500);
    }

    /**
     * scrolls the list or scroll view to the end of what it holds, as a finger does
     */
    public void scroll(String name) throws Exception {
        View view = view(name);
        for (int swipes = 0; view.canScrollVertically(1) && swipes < 1000; swipes++) {
            view.scrollBy(0, view.getHeight());
        }
        waitFor(300);
    }

    /**
     * pulls the SwipeRefreshLayout down with a finger and lets go
     */
    public void refresh(String name) throws Exception {
        View view = view(name);
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float pull = 400 * view.getResources().getDisplayMetrics().density;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x, 10 + pull * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, 10 + pull, 0));
        waitFor(1000);
    }

    /**
     * types TEXT into a field as the keyboard does, through the field's input connection: it
     * replaces what the field held, and an error the app put on the field goes away
     */
    public void type(String name, String text) throws Exception {
        EditText field = (EditText) view(name);
        field.requestFocus();
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        keyboard.setSelection(0, field.length());
        keyboard.commitText(text, 1);
        waitFor(100);
    }

    /**
     * presses the back key, which the shown window takes as from the device (an expanded search
     * collapses first, an open dialog is cancelled)
     */
    public void back() throws Exception {
        View window = root();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(300);
    }

    /**
     * presses the keyboard's Done key in a field
     */
    public void done(String name) throws Exception {
        ((TextView) view(name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(300);
    }

    /**
     * the camera app the app started takes a picture: the image file is written where the app
     * asked, and the camera returns; without a file the user cancels
     */
    public void camera(File image) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        if (capture == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            throw new IllegalStateException("the app has not started the camera");
        }
        if (image == null) {
            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        } else {
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                Files.copy(image.toPath(), out);
            }
            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        }
        waitFor(500);
    }

    /**
     * the gallery the app opened returns the picked picture
     */
    public void gallery(File image) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        if (pick == null || !Intent.ACTION_GET_CONTENT.equals(pick.intent.getAction())) {
            throw new IllegalStateException("the app has not opened the gallery");
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(500);
    }

    /**
     * clicks the shown text, or the clickable view that holds it
     */
    public void tapText(String text) throws Exception {
        click(holder(text, View::isClickable), text);
    }

    /**
     * presses the shown text, or the view that holds it and takes a long press, for a while
     */
    public void longTapText(String text) throws Exception {
        holder(text, View::isLongClickable).performLongClick();
        waitFor(300);
    }

    /**
     * the shown text, or the view that holds it and takes the press
     */
    private View holder(String text, Predicate<View> takesPress) {
        for (View view : views(root())) {
            if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
                View target = view;
                while (!takesPress.test(target) && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                return target;
            }
        }
        throw new IllegalArgumentException("no shown text " + text);
    }

    /**
     * the title and every shown text, a line each, with a check box's or switch's state, a field's
     * error, the page a web view has loaded and the toasts shown since the last call
     */
    public String shown() {
        StringBuilder shown = new StringBuilder("[" + activity.getTitle() + "]\n");
        for (View view : views(root())) {
            if (!view.isShown()) {
                continue;
            }
            if (view instanceof CompoundButton) {
                shown.append(((CompoundButton) view).isChecked() ? "  [x] " : "  [ ] ").append(((TextView) view).getText()).append('\n');
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                shown.append("  ").append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof TextView && ((TextView) view).getError() != null) {
                shown.append("  error: ").append(((TextView) view).getError()).append('\n');
            }
            if (view instanceof WebView) {
                shown.append("  page: ").append(((WebView) view).getUrl()).append('\n');
            }
        }
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; mToastsShown < toasts.size(); mToastsShown++) {
            shown.append("  toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(mToastsShown)), "text")).append('\n');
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
