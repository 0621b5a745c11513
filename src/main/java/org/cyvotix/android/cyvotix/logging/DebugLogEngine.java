/*
 * Keeps named in-memory text log buffers and packages them with a logcat dump for upload. Callers
 * queue entries with logToBuffer, and the engine thread drains that queue into per-name
 * StringBuilders capped at SIZE characters, which getBuffer and flush read under sLock. createZip
 * writes each buffer plus the logcat file into one zip. uploadLogs queues a file path for a
 * separate upload thread that sends the file over HTTP and then deletes it, and startEngine starts
 * that upload thread before the engine thread.
 */
package org.cyvotix.android.cyvotix.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.engine.BaseEngine;

public final class DebugLogEngine extends BaseEngine {

    /**
     * Cap in characters for each named buffer and also its initial capacity, so every new buffer
     * allocates this much up front.
     */
    private static final int SIZE = 10000000;
    /**
     * A queued upload path equal to this string ends the upload thread's loop.
     */
    private static final String POISON = "____POISON";
    private static final Object[] sLock = new Object[0];
    public static final String URL = "https://dev.upload-host.example/logs/upload.php";
    private static Thread sUploadThread;
    private final App mApp;
    private final File mLogcatFile;
    /**
     * Up to 50 pending entries; logToBuffer uses offer, so an entry arriving while the queue is
     * full is dropped.
     */
    private final ArrayBlockingQueue<Data> mQueue = new ArrayBlockingQueue<>(50);
    private final HashMap<String, StringBuilder> mBufferMap = new HashMap<>();
    /**
     * Up to 3 pending uploads; uploadLogs drops further paths while the queue is full.
     */
    private final ArrayBlockingQueue<String> mUploadQueue = new ArrayBlockingQueue<>(3);
    private final Runnable mUploadRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    String path = mUploadQueue.take();
                    if (path.equals(POISON)) {
                        break;
                    }
                    try {
                        upload(new File(path));
                    } catch (IOException e) {
                        // UnknownHostException gets its own message because it means the host name
                        // could not be resolved.
                        if (e instanceof UnknownHostException) {
                            mApp.debugToast("Unable to upload log, are you offline?");
                        } else {
                            mApp.debugToast("Unable to upload log");
                        }
                        e.printStackTrace();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            sUploadThread = null;
        }
    };

    public DebugLogEngine(App app) {
        mApp = app;
        mLogcatFile = new File(mApp.getFilesDir(), "logcat.txt");
    }

    @Override
    public void task() throws Exception {
        // loop() only returns by throwing, so after an error the engine waits a second and then
        // resumes draining the queue.
        while (true) {
            try {
                loop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Thread.sleep(1000);
        }
    }

    @Override
    public void startEngine() {
        // A new upload thread is created on each call, and the static field keeps only the latest
        // one.
        sUploadThread = new Thread(mUploadRunnable, "Log Upload Thread");
        sUploadThread.start();
        super.startEngine();
    }

    public void loop() throws Exception {
        while (true) {
            Data data = mQueue.take();
            logDirectToBuffer(data.mBufferName, data.mLogData);
        }
    }

    public void flush() {
        L.log("flushing log buffers");
        synchronized (sLock) {
            for (Map.Entry<String, StringBuilder> entry : mBufferMap.entrySet()) {
                L.log(">=====< Buffer: %s >=====<", entry.getKey());
                L.log("\n\n%s\n\n", entry.getValue());
            }
        }
    }

    public void logToBuffer(String bufferName, String logData) {
        mQueue.offer(new Data(bufferName, logData));
    }

    public synchronized void logDirectToBuffer(String bufferName, String logData) {
        // the map is read under sLock, so it is changed under sLock too
        synchronized (sLock) {
            if (mBufferMap.get(bufferName) == null) {
                mBufferMap.put(bufferName, new StringBuilder(SIZE));
            }
            StringBuilder sb = mBufferMap.get(bufferName);

            // drop the oldest characters so the buffer stays within SIZE
            if (sb.length() + logData.length() > SIZE) {
                sb.delete(0, (sb.length() + logData.length() - SIZE) % SIZE);
            }
            sb.append(logData);
        }
    }


    public void createZip(File zipPath) throws IOException {
        // Refreshes logcat.txt first, so the zip holds the current system log.
        collectLogcat();
        FileOutputStream fos = new FileOutputStream(zipPath);
        ZipOutputStream zos = new ZipOutputStream(fos);
        // Each buffer becomes an entry named after its key with .txt added.
        for (Map.Entry<String, StringBuilder> entry : mBufferMap.entrySet()) {
            ZipEntry oneLog = new ZipEntry(entry.getKey() + ".txt");
            zos.putNextEntry(oneLog);
            // getBytes encodes with the platform default charset.
            byte[] bytes = entry.getValue().toString().getBytes();
            zos.write(bytes, 0, bytes.length);
            zos.closeEntry();
        }
        byte[] buffer = new byte[1024];
        int len;
        FileInputStream fin = new FileInputStream(mLogcatFile);
        ZipEntry oneLog = new ZipEntry("logcat.txt");
        zos.putNextEntry(oneLog);
        while ((len = fin.read(buffer)) > 0) {
            zos.write(buffer, 0, len);
        }
        zos.closeEntry();
        fin.close();
        zos.close();
    }

    public void collectLogcat() {
        try {
            // -d dumps the current log and exits and -f writes it to the file, so waitFor returns
            // once the file is complete.
            Process p = Runtime.getRuntime().exec("logcat -v time -d -f " + mLogcatFile.getAbsolutePath());
            p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for a name that has no buffer.
     */
    public String getBuffer(String bufferName) {
        synchronized (sLock) {
            if (mBufferMap.get(bufferName) != null) {
                return mBufferMap.get(bufferName).toString();
            }
        }
        return "";
    }

    private void upload(File file) throws IOException {
        URL url = new URL(URL);
        URLConnection con = url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setRequestProperty("Content-Type", "application/octet-stream");
        con.setRequestProperty("File-Name", file.getName());
        // The file is sent as the raw request body, with its name in a File-Name header.
        con.connect();

        FileInputStream fin = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int len;
        while ((len = fin.read(buffer)) > 0) {
            con.getOutputStream().write(buffer, 0, len);
        }
        String resp = "";
        // getInputStream sends the request and waits for the reply, so both files are deleted only
        // after the server has answered.
        while ((len = con.getInputStream().read(buffer)) > 0) {
            resp += new String(buffer, 0, len);
        }
        con.getInputStream().close();
        // The logcat dump is removed too, since a later collectLogcat writes it afresh.
        if (mLogcatFile.exists()) {
            mLogcatFile.delete();
        }
        mApp.debugToast("Thank you for uploading a debug log");
        file.delete();
    }

    public void uploadLogs(String file) {
        mUploadQueue.offer(file);
    }

    /**
     * Returns an empty string if the dump could not be read.
     */
    public String logcat() {
        collectLogcat();
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(mLogcatFile));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static class Data {
        private final String mBufferName;
        private final String mLogData;

        private Data(String bufferName, String data) {
            mBufferName = bufferName;
            mLogData = data;
        }
    }
}
