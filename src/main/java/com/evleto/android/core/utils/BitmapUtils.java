/*
 * Reads and writes image files by bare name in the app's private files directory, through
 * Context's file methods. Saves go through openFileOutput in MODE_PRIVATE, which replaces an
 * existing file, and every stream opened here is closed in a finally block, with I/O failures
 * logged rather than thrown.
 */
package com.evleto.android.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Images and their files in the app's private files directory (avatar crops and originals).
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    private BitmapUtils() {}

    public static File getImageFile(Context context, String fileName) {
        // Only resolves the path; the file may not exist.
        return context.getFileStreamPath(fileName);
    }

    /**
     * The decoded image, or null when the file is missing or unreadable.
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        File file = getImageFile(context, fileName);
        // decodeFile also returns null for a file it cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public static InputStream openOriginalStream(Context context, String fileName) throws FileNotFoundException {
        // Throws FileNotFoundException when the file is absent; the returned stream is the
        // caller's to close.
        return context.openFileInput(fileName);
    }

    /**
     * Writes the image as PNG; a failure is only logged.
     */
    public static void saveBitmap(Context context, String fileName, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            CoreUtils.logDebug(TAG, "Cannot save " + fileName + ": " + e.getMessage());
        } finally {
            close(out);
        }
    }

    /**
     * Copies the stream into the file and closes it; a failure is only logged.
     */
    public static void saveStream(Context context, String fileName, InputStream in) {
        OutputStream out = null;
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            copy(in, out);
        } catch (IOException e) {
            CoreUtils.logDebug(TAG, "Cannot save " + fileName + ": " + e.getMessage());
        } finally {
            close(out);
            // in is closed here even when opening the output fails, so callers must not reuse it.
            close(in);
        }
    }

    /**
     * Copies the file fromName to toName; a missing source copies nothing.
     */
    public static void copyFile(Context context, String toName, String fromName) {
        try {
            // The source stream is opened before saveStream, so a missing source is caught here
            // and no target file is created.
            saveStream(context, toName, new FileInputStream(getImageFile(context, fromName)));
        } catch (FileNotFoundException e) {
            CoreUtils.logDebug(TAG, "Nothing to copy from " + fromName);
        }
    }

    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1 at end of stream; each write covers only the
        // bytes just read.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure on close is dropped so that cleanup never throws out of a finally
                // block.
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
