/*
 * Helpers for picked images. They base64-encode a file's bytes through either a content resolver
 * or a plain file stream. They decode a file into a bitmap turned upright by its EXIF orientation.
 * They also turn a picked Uri into a file path, copying content that is not a file into the cache
 * directory.
 */
package org.cyvotix.android.cyvotix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * base64 text of an image file, read through the context's content resolver
     */
    public static String encodeBase64(Context context, File file) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(file))) {
            return encode(in);
        }
    }

    /**
     * base64 text of an image file
     */
    public static String encodeBase64(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return encode(in);
        }
    }

    private static String encode(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileUtils.inputStream2outputStream(in, bytes);
        // NO_WRAP keeps the base64 text on a single line, with no inserted line breaks.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * decode an image file and turn it upright as its exif orientation says
     */
    public static Bitmap rotateBitmapOrientation(String path) throws FileNotFoundException {
        if (path == null || !new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int degrees = 0;
        try {
            // An unreadable EXIF header leaves degrees at 0, so the bitmap is returned unrotated.
            degrees = new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file that does not decode gives a null bitmap, which is returned as is.
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // The matrix rotates the whole bitmap, so at 90 or 270 degrees a 4000x3000 image comes out
        // 3000x4000; filter true smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * file path of a picked image; content that is no file is copied to the cache first
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // file: Uris already name a file, so their path is returned without copying.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The timestamp keeps separate picks apart; each call creates a new cache file that is not
        // deleted here.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            FileUtils.inputStream2outputStream(in, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // On any read or write failure the caller gets null, and a partly written cache file
            // may be left behind.
            return null;
        }
    }
}
