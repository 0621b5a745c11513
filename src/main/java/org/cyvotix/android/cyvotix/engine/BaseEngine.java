/*
 * Gives each subclass one worker thread that runs its task() once: startEngine creates the thread
 * only while none exists, and stopEngine interrupts it and raises a stop flag that task() can poll
 * through isAborted(). When task() returns or throws, the runnable clears the thread reference and
 * resets the flag under the lock, so the same engine can be started again afterwards.
 */
package org.cyvotix.android.cyvotix.engine;

import java.util.concurrent.atomic.AtomicBoolean;

import org.cyvotix.android.cyvotix.logging.L;

public abstract class BaseEngine {
    /**
     * Static, so this one lock is shared by every engine instance of every subclass, not held per
     * object.
     */
    private static final Object[] sLock = new Object[0];
    private final AtomicBoolean mStop = new AtomicBoolean(false);
    private volatile Thread mEngineThread = null;
    private final Runnable mEngineRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                task();
            } catch (Throwable e) {
                e.printStackTrace();
                L.log(e, "%s has encountered an exception, stopping", mThreadName);
            }
            // Clearing the reference and the flag together under the lock keeps startEngine and
            // stopEngine from seeing a finished thread as still running.
            synchronized (sLock) {
                mEngineThread = null;
                mStop.set(false);
            }
        }
    };
    private final String mThreadName = String.format("%s Thread", getClass().getSimpleName());

    protected BaseEngine() {
    }

    public abstract void task() throws Exception;

    public void startEngine() {
        synchronized (sLock) {
            if (mEngineThread == null) {
                mEngineThread = new Thread(mEngineRunnable, mThreadName);
                mEngineThread.start();
            } else {
                L.log("%s has already been started", mThreadName);
            }
        }
    }

    public void stopEngine() {
        synchronized (sLock) {
            if (mEngineThread != null) {
                mEngineThread.interrupt();
                mStop.set(true);
            } else {
                L.log("cannot stop %s, already stopped", mThreadName);
            }
        }
    }

    public boolean isAborted() {
        return mStop.get();
    }

    /**
     * Throws NullPointerException when no thread is running, since the reference is set to null
     * once task() ends.
     */
    protected void join(int millis) throws InterruptedException, NullPointerException {
        mEngineThread.join(millis);
    }
}
