package org.cyvotix.android.cyvotix.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Date;

import org.cyvotix.android.cyvotix.App;

public class VersionUtils {

    /**
     * time the installed build was written, as recorded by the package manager
     *
     * @param context context
     * @return formatted time, or "unknown"
     */
    public static String buildTime(Context context) {
        try {
            // lastUpdateTime changes with every install or update of the package. The package
            // looked up is the app's own, but the checked exception must still be handled.
            long time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            return App.FMT.format(new Date(time));
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
}
