package org.cyvotix.android.cyvotix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.cyvotix.android.cyvotix.App;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Part of the start command's host: the app's stored data (files, preferences, databases and
 * external files) is brought back from app-data/ before App.onCreate runs, as a device keeps it,
 * and saved there again at the end of a run.
 */
@Implements(App.class)
public class HostAppShadow extends ShadowApplication {

    static final File STORE = new File(System.getProperty("app.data", "app-data"));

    @RealObject
    private App mApp;

    @Implementation
    protected void onCreate() {
        copy(new File(STORE, "data"), mApp.getDataDir());
        copy(new File(STORE, "external"), mApp.getExternalFilesDir(null));
        reflector(AppReflector.class, mApp).onCreate();
    }

    static void saveData(Context app) {
        delete(new File(STORE, "data"));
        delete(new File(STORE, "external"));
        copy(app.getDataDir(), new File(STORE, "data"));
        copy(app.getExternalFilesDir(null), new File(STORE, "external"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void copy(File from, File to) {
        if (!from.isDirectory()) {
            return;
        }
        Path source = from.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @ForType(App.class)
    interface AppReflector {
        @Direct
        void onCreate();
    }
}
