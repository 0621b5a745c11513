package org.cyvotix.android.cyvotix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.cyvotix.android.cyvotix.App;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Part of the start command's host: the app's data directory and external files directory are
 * folders of app-data/, set before App.onCreate runs, so that they stay at the same paths from run
 * to run (a stored picture's file:// URI stays valid) and keep what the app wrote, as a device does.
 */
@Implements(App.class)
public class HostAppShadow extends ShadowApplication {

    static final File STORE = new File(System.getProperty("app.data", "app-data")).getAbsoluteFile();

    @RealObject
    private App mApp;

    @Implementation
    protected void onCreate() {
        File data = new File(STORE, "data");
        data.mkdirs();
        Object loadedApk = ReflectionHelpers.getField(mApp, "mLoadedApk");
        ReflectionHelpers.setField(loadedApk, "mDataDir", data.getPath());
        ReflectionHelpers.setField(loadedApk, "mDataDirFile", data);
        mApp.getApplicationInfo().dataDir = data.getPath();
        // the directories the platform already handed out (to the content providers) are asked again
        Context base = mApp.getBaseContext();
        try {
            for (Field field : base.getClass().getDeclaredFields()) {
                if (field.getType() == File.class) {
                    field.setAccessible(true);
                    field.set(base, null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Public external storage is app-data/external here, rather than the device's shared
        // storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(STORE, "external").toPath());
        reflector(AppReflector.class, mApp).onCreate();
    }

    @ForType(App.class)
    interface AppReflector {
        @Direct
        void onCreate();
    }
}
