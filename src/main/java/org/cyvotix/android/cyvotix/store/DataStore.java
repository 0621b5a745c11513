/*
 * Keeps the app's data on disk as JSON through App.GSON. Single objects and lists each live in a
 * fixed file in the app's internal files directory, handled by LocalFile. Measurements are stored
 * one per file under a measurements folder in the sync directory; this is the external app folder,
 * or an internal one if the external folder cannot be made. Raw bytes for checksum debugging go to
 * a CRC folder beside it. The constructor sets the static directory that every LocalFile method
 * uses, so it must run first.
 */
package org.cyvotix.android.cyvotix.store;

import android.os.Handler;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.VersionChecker;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.FirmwareRelease;
import org.cyvotix.android.cyvotix.model.Measurement;
import org.cyvotix.android.cyvotix.model.MeasurementHeader;
import org.cyvotix.android.cyvotix.model.MultispeqDevice;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.model.ProjectHash;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.cyvotix.android.cyvotix.model.User;

public class DataStore {

    /**
     * Type tokens keep the generic element type, such as Project in ArrayList<Project>, which
     * erasure would otherwise hide from Gson when reading.
     */
    private static final TypeToken<ArrayList<Project>> TOKEN_PROJECTS = new TypeToken<ArrayList<Project>>() { };
    private static final TypeToken<MultispeqDevice> TOKEN_MULTISPEQ = new TypeToken<MultispeqDevice>() { };
    private static final TypeToken<User> TOKEN_USER = new TypeToken<User>() { };
    private static final TypeToken<ArrayList<Protocol>> TOKEN_PROTOCOLS = new TypeToken<ArrayList<Protocol>>() { };
    private static final TypeToken<VersionChecker.VersionInformation> TOKEN_VERSION = new TypeToken<VersionChecker.VersionInformation>() { };
    private static final TypeToken<ArrayList<ProjectHash>> TOKEN_ACTIVE_PROJECTS_HASHES = new TypeToken<ArrayList<ProjectHash>>() { };
    private static final TypeToken<ArrayList<FirmwareRelease>> TOKEN_FIRMWARE_RELEASES = new TypeToken<ArrayList<FirmwareRelease>>() { };

    private static final String DIR_NAME = "CyvoTix";

    /**
     * Receives the headers found by loadMeasurements, possibly an empty list, on the main looper.
     */
    public interface OnMeasurementsLoadedListener {
        void onMeasurementsLoaded(ArrayList<MeasurementHeader> headers);
    }

    /**
     * Each constant names one file in sLocalFilesDir; file, clear, persist and read all resolve
     * against that static field.
     */
    public enum LocalFile {

        USER("user.json"),
        PROJECTS("projects.json"),
        MULTISPEQ("multispeq.json"),
        PROTOCOLS("protocols.json"),
        VERSION("version.json"),
        ACTIVE_PROJECTS_HASHES("active_projects_hashes.json"),
        FIRMWARE_RELEASES("firmware_releases.json"),
        ;

        private final String mName;

        LocalFile(String name) {
            mName = name;
        }

        public File file() {
            return new File(sLocalFilesDir, mName);
        }

        public void clear() {
            // The result of delete is ignored, so clearing a file that does not exist is not an
            // error.
            new File(sLocalFilesDir, mName).delete();
        }

        public void persist(Object data, boolean ownerOnly) throws IOException {
            // FileWriter truncates the file, so each call replaces the whole file with the new
            // JSON.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file()));
            App.GSON.toJson(data, writer);
            writer.close();
            // With ownerOnly true, read permission stays with the owner; with false, everyone may
            // read the file. Only persistUser passes true.
            file().setReadable(true, ownerOnly);
        }

        public <T> T read(TypeToken<T> token) throws Exception {
            // A missing file raises FileNotFoundException; the reader is closed even when parsing
            // fails.
            try (FileReader reader = new FileReader(file())) {
                return App.GSON.fromJson(reader, token.getType());
            }
        }
    }

    private final App mApp;
    private final File mMeasurementsDir;
    private File mDataSyncDir;
    private final File mCRCDebugDir;
    /**
     * Static so that the LocalFile constants can reach it; it stays null until a DataStore is
     * constructed.
     */
    private static File sLocalFilesDir;

    /**
     * Throws IOException only when the internal files folder, or every candidate sync folder,
     * cannot be created.
     */
    public DataStore(App app) throws IOException {
        mApp = app;
        sLocalFilesDir = app.getFilesDir();
        File extStorageDataDir = app.getExternalFilesDir(null);
        File dataSyncDir = new File(extStorageDataDir, DIR_NAME);
        File localFilesDir = new File(sLocalFilesDir, DIR_NAME);

        // A path that exists but is a plain file also counts as missing; mkdir then fails and the
        // IOException is raised.
        if (!sLocalFilesDir.exists() || !sLocalFilesDir.isDirectory()) {
            if (!sLocalFilesDir.mkdir()) {
                throw new IOException(String.format("%s: unable to create local files dir", sLocalFilesDir.getAbsolutePath()));
            }
        }

        // Falls back to a CyvoTix folder under internal files when the external folder cannot be
        // made, for example when external storage is unavailable.
        if (!dataSyncDir.exists() || !dataSyncDir.isDirectory()) {
            if (!dataSyncDir.mkdir()) {
                L.log("%s => %s: unable to initialize external storage, trying internal storage",
                        dataSyncDir.getAbsolutePath(), localFilesDir.getAbsolutePath());

                if (!localFilesDir.exists() || !localFilesDir.isDirectory()) {
                    if (!localFilesDir.mkdir()) {
                        throw new IOException(String.format("%s: unable to create local data sync dir", localFilesDir.getAbsolutePath()));
                    }
                }
                // The measurements and CRC folders below are then created inside this fallback
                // folder, so every later measurement read and write happens there.
                mDataSyncDir = localFilesDir;
            } else {
                mDataSyncDir = dataSyncDir;
            }
        } else {
            mDataSyncDir = dataSyncDir;
        }

        mMeasurementsDir = new File(mDataSyncDir, "measurements");
        if (!mMeasurementsDir.exists()) {
            // Unlike the folders above, a failure here does not stop construction; writes into the
            // folder fail later instead.
            if (!mMeasurementsDir.mkdirs()) {
                L.log("%s: error creating measurements dir", mMeasurementsDir.getAbsolutePath());
            }
        }

        mCRCDebugDir = new File(mDataSyncDir, "CRC");
        if (!mCRCDebugDir.exists()) {
            if (!mCRCDebugDir.mkdirs()) {
                L.log("%s: error creating crc dir", mCRCDebugDir.getAbsolutePath());
            }
        }

        L.log("%s: directory for storing internal data files", sLocalFilesDir.getAbsolutePath());
        L.log("%s: directory for storing measurement data files", mMeasurementsDir.getAbsolutePath());
    }

    public void persistUser(User user) throws IOException {
        LocalFile.USER.persist(user, true);
    }

    public void persistProjects(ArrayList<Project> projects) throws IOException {
        LocalFile.PROJECTS.persist(projects, false);
    }

    public void persistMultispeq(MultispeqDevice multispeqDevice) throws IOException {
        LocalFile.MULTISPEQ.persist(multispeqDevice, false);
    }

    public void persistProtocols(ArrayList<Protocol> protocols) throws IOException {
        LocalFile.PROTOCOLS.persist(protocols, false);
    }

    public void persistVersion(VersionChecker.VersionInformation versionInformation) throws IOException {
        LocalFile.VERSION.persist(versionInformation, false);
    }

    public void persistActiveProjectsHashes(ArrayList<ProjectHash> hashes) throws IOException {
        LocalFile.ACTIVE_PROJECTS_HASHES.persist(hashes, false);
    }

    public void persistFirmwareReleases(ArrayList<FirmwareRelease> releases) throws IOException {
        LocalFile.FIRMWARE_RELEASES.persist(releases, false);
    }

    public MultispeqDevice readMultispeqDevice() throws Exception {
        return LocalFile.MULTISPEQ.read(TOKEN_MULTISPEQ);
    }

    public ArrayList<Project> readProjects() throws Exception {
        return LocalFile.PROJECTS.read(TOKEN_PROJECTS);
    }

    public User readUser() throws Exception {
        return LocalFile.USER.read(TOKEN_USER);
    }

    public ArrayList<Protocol> readProtocols() throws Exception {
        return LocalFile.PROTOCOLS.read(TOKEN_PROTOCOLS);
    }

    public VersionChecker.VersionInformation readVersionInformation() throws Exception {
        return LocalFile.VERSION.read(TOKEN_VERSION);
    }

    public ArrayList<ProjectHash> readActiveProjectsHashes() throws Exception {
        return LocalFile.ACTIVE_PROJECTS_HASHES.read(TOKEN_ACTIVE_PROJECTS_HASHES);
    }

    public ArrayList<FirmwareRelease> readFirmwareReleases() throws Exception {
        return LocalFile.FIRMWARE_RELEASES.read(TOKEN_FIRMWARE_RELEASES);
    }

    public void storeMeasurement(Measurement measurement, boolean overwrite) throws IllegalArgumentException, IOException {
        // The file name comes from the measurement itself, so measurements with the same fileName
        // map to one file.
        File measurementFile = new File(mMeasurementsDir, measurement.fileName());

        // With overwrite false, an existing file raises IllegalArgumentException and nothing is
        // written; with true, the old contents are replaced.
        if (measurementFile.exists() && !overwrite) {
            L.log("unable to store measurement, file exists");
            throw new IllegalArgumentException("file with timestamp of measurement already exists");
        }

        BufferedWriter writer = new BufferedWriter(new FileWriter(measurementFile));
        App.GSON.toJson(measurement, writer);
        writer.close();
        measurementFile.setReadable(true, false);
        L.log("%s: file written", measurementFile.getAbsolutePath());
    }

    public void loadMeasurements(OnMeasurementsLoadedListener onLoadedListener) {
        // Scanning and parsing run through App.EXECUTOR, and on both paths the listener is called
        // through a Handler on the main looper, even when nothing was found.
        App.EXECUTOR.execute(() -> {
            ArrayList<MeasurementHeader> headers = new ArrayList<>();
            // listFiles returns null when the folder is missing or cannot be read; an existing
            // empty folder gives an empty array and reaches the final post with an empty list.
            if (mMeasurementsDir.listFiles() == null) {
                L.log("measurement dir empty, %s", mMeasurementsDir.getAbsolutePath());
                new Handler(mApp.getMainLooper()).post(() -> onLoadedListener.onMeasurementsLoaded(headers));
                return;
            }
            for (File measurementFile : mMeasurementsDir.listFiles()) {
                L.log("%s: loading measurement", measurementFile.getAbsolutePath());
                // Only .json files are read, and each is parsed as a MeasurementHeader.
                if (measurementFile.getName().endsWith(".json")) {
                    try (FileReader reader = new FileReader(measurementFile)) {
                        // Each header goes to the front, so the list is in reverse listFiles
                        // order, and listFiles guarantees no sorting.
                        headers.add(0, App.GSON.fromJson(
                                reader,
                                MeasurementHeader.class
                        ));
                    } catch (Exception e) {
                        // A file that fails to open or parse is skipped and the scan continues.
                        e.printStackTrace();
                    }
                }
            }
            new Handler(mApp.getMainLooper()).post(() -> onLoadedListener.onMeasurementsLoaded(headers));
        });
    }

    public boolean deleteMeasurement(MeasurementHeader measurementHeader) throws FileNotFoundException {
        File measurementFile = new File(mMeasurementsDir, measurementHeader.fileName());
        // A missing file throws instead of returning false; false means the file existed but could
        // not be deleted.
        if (!measurementFile.exists()) {
            throw new FileNotFoundException("measurement not found");
        }
        return measurementFile.delete();
    }

    public void createChecksumDebugFile(String name, byte[] byteArray) {
        try {
            // The name is used as given inside the CRC folder, and an existing file with that name
            // is overwritten.
            File file = new File(mCRCDebugDir, name);
            final BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file));
            writer.write(byteArray);
            writer.flush();
            writer.close();
            file.setReadable(true, false);
            L.log("%s: file written", file.getAbsolutePath());
        } catch (Exception e) {
            // Any failure is swallowed after printing its stack trace, so the caller gets no
            // signal.
            e.printStackTrace();
        }
    }

    public Measurement loadMeasurement(MeasurementHeader header) {
        // Returns null when the file cannot be opened or read, including when it is missing; a
        // JSON parse error is not an IOException and propagates to the caller.
        try (FileReader reader = new FileReader(new File(mMeasurementsDir, header.fileName()))) {
            return App.GSON.fromJson(reader, Measurement.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearProtocols() {
        LocalFile.PROTOCOLS.clear();
    }

    public void clearUser() {
        LocalFile.USER.clear();
    }

    public void clearProjects() {
        LocalFile.PROJECTS.clear();
    }

    public void clearMultispeq() {
        LocalFile.MULTISPEQ.clear();
    }

    public void clearActiveProjectsHashes() {
        LocalFile.ACTIVE_PROJECTS_HASHES.clear();
    }

    public void clearFirmwareReleases() {
        LocalFile.FIRMWARE_RELEASES.clear();
    }

    /**
     * Synchronized so that two callers cannot race between checking for the folder and creating
     * it. The folder lives in internal storage, not the sync directory, and is returned even if
     * creation failed.
     */
    public synchronized File getFirmwareHexDir() {
        File firmwareDir = new File(sLocalFilesDir, "firmwares");
        if (!firmwareDir.exists() && !firmwareDir.mkdirs()) {
            L.log("unable to create firmware dir");
        }

        return firmwareDir;
    }
}
