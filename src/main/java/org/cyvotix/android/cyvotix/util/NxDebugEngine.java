package org.cyvotix.android.cyvotix.util;

import org.cyvotix.android.cyvotix.App;

/**
 * Debug engine of the application; the application only creates it.
 */
public class NxDebugEngine {

    private final App mApp;

    /**
     * Holds only the application reference it is given.
     */
    public NxDebugEngine(App app) {
        mApp = app;
    }
}
