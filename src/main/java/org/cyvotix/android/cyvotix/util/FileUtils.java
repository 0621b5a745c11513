package org.cyvotix.android.cyvotix.util;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cyvotix.android.cyvotix.logging.L;

public class FileUtils {

    /**
     * Shared buffer for the stream-reading methods, which are synchronized on the class so only
     * one call uses it at a time. It is cleared after each read. Its 10,000,000-char starting
     * capacity is held for the whole process.
     */
    private static final StringBuilder STRING_BUILDER = new StringBuilder(10 * 1000 * 1000);

    /**
     * Creates a file from given string.
     *
     * @param fileName File name of created file.
     * @param string String that will be stored in file.
     * @return Created file reference.
     * @throws IOException IOException thrown by writing operation.
     */
    public static File string2File(String fileName, String string) throws IOException {
        File file = new File(fileName);
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(string);
        writer.close();
        return file;
    }


    /**
     * Read entire text file to string
     *
     * @param fileName File name from where string should be read out.
     * @return String representation of entire file.
     * @throws IOException In case file couldn't be found, exception will be thrown.
     */
    public static synchronized String file2String(String fileName) throws IOException {
        String str;
        // emptied first, as a read that failed part way leaves its text behind
        STRING_BUILDER.setLength(0);
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        while ((str = reader.readLine()) != null) {
            STRING_BUILDER.append(str).append('\n');
        }
        reader.close();
        str = STRING_BUILDER.toString();
        STRING_BUILDER.setLength(0);
        return str;
    }


    /**
     * Read entire input stream to string
     *
     * @param inputStream Input stream that should be converted to string.
     * @return String representation of entire file.
     * @throws IOException Only a generic exception will be thrown.
     */
    public static synchronized String inputStream2String(InputStream inputStream) throws IOException {
        String str;
        // emptied first, as a read that failed part way leaves its text behind
        STRING_BUILDER.setLength(0);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        while ((str = reader.readLine()) != null) {
            STRING_BUILDER.append(str).append('\n');
        }
        reader.close();
        str = STRING_BUILDER.toString();
        STRING_BUILDER.setLength(0);
        return str;
    }


    /**
     * Read entire input stream to string
     *
     * @param inputStream Input stream that should be converted to string.
     * @return String representation of entire file.
     * @throws IOException Only a generic exception will be thrown.
     */
    public static synchronized String stream2String(InputStream inputStream) throws IOException {
        String str;
        // emptied first, as a read that failed part way leaves its text behind
        STRING_BUILDER.setLength(0);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        while ((str = reader.readLine()) != null) {
            STRING_BUILDER.append(str).append('\n');
        }
        reader.close();
        str = STRING_BUILDER.toString();
        STRING_BUILDER.setLength(0);
        return str;
    }


    /**
     * Read and write input stream to output stream
     *
     * @param inputStream Input stream the data is read from.
     * @param outputStream Output stream the data is written to.
     * @throws IOException Only a generic exception will be thrown.
     */
    public static synchronized void inputStream2outputStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4 * 1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
    }


    /**
     * Reads file names from assets folder and copies them one by one to the external files directory.
     *
     * @param application Reference to main application class.
     */
    public static synchronized void copyHtmlAssets(Application application) {
        AssetManager assetManager = application.getAssets();

        String[] files;
        try {
            files = assetManager.list("html");
        }
        catch (IOException e) {
            Log.e("copyHtmlAssets", "Failed to get asset file list.", e);
            return;
        }

        File htmlPath = new File(application.getExternalFilesDir(null), "html");
        if (!htmlPath.exists()) {
            L.log("copyHtmlAssets: html directory does not exist yet, creating it now");
            if (!htmlPath.mkdir()) {
                L.log("copyHtmlAssets: creating html directory failed!");
                return;
            }
        }

        for (String filename : files) {
            try {
                InputStream inputStream = assetManager.open("html/" + filename);
                File outputFile = new File(application.getExternalFilesDir(null), "html/" + filename);
                // The input stream is still closed below even when the copy is skipped.
                if (!outputFile.exists()) {
                    OutputStream outputStream = new FileOutputStream(outputFile);
                    inputStream2outputStream(inputStream, outputStream);
                    outputStream.flush();
                    outputStream.close();
                }
                inputStream.close();
            }
            catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
        }
    }


    /**
     * @param string Input string that is converted to byte array.
     * @return Returns a string consisting of bytes separated with white spaces.
     */
    public static String asBytes(String string) {
        String outputString = "";

        for (byte aByte : string.getBytes()) {
            outputString = String.format("%s %02X", outputString, aByte);
        }

        return outputString;
    }


    /**
     * @param bytes Input byte array.
     * @return Returns a string consisting of bytes separated with white spaces.
     */
    public static String asBytes(byte[] bytes) {
        String outputString = "";

        for (byte aByte : bytes) {
            outputString = String.format("%s %02X", outputString, aByte);
        }

        return outputString;
    }


    /**
     * Downloads binary file from specified URL and writes it to given path.
     *
     * @param url Http or Https address of file that should be fetched.
     * @param savePath Full path (path & file name) where the file will be saved.
     * @throws IOException may be thrown while writing on local storage.
     */
    public static void downloadBin(String url, String savePath) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(savePath);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            L.log("unable to download file (url, code): %s, %d", url, connection.getResponseCode());
            outputStream.close();
            new File(savePath).delete();
            throw new IOException("unable to download file: HTTP " + connection.getResponseCode());
        }

        byte[] buffer = new byte[4 * 1024];
        int len;
        // getInputStream returns the same stream on each call, so reading in the loop does not
        // restart the download.
        while ((len = connection.getInputStream().read(buffer)) >= 0) {
            outputStream.write(buffer, 0, len);
        }

        connection.getInputStream().close();
        outputStream.flush();
        outputStream.close();
    }
}
