/*
 * Copies every byte or char from a source to a destination in chunks of 4096 until the end of the
 * stream, and can close both ends afterwards. The two-argument overloads always close. A read or
 * write failure ends the copy early and is only logged, so callers get no sign that the copy was
 * partial.
 */
package com.evleto.android.connectivity.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public abstract class IOUtils {
    public static void copy(InputStream source, OutputStream destination) {
        copy(source, destination, true);
    }

    public static void copy(InputStream source, OutputStream destination, boolean closeStreams) {
        byte[] buffer = new byte[4096];
        int byteCount;

        try {
            // read returns -1 at the end of the stream, which stops the loop. Each write uses only
            // byteCount, so a short final read of, say, 100 bytes does not also write stale bytes
            // left over from the previous chunk.
            while ((byteCount = source.read(buffer)) >= 0) {
                destination.write(buffer, 0, byteCount);
            }
        } catch (IOException e) {
            GeneralUtils.log("Sk:IOUtils", "Error reading bytes from source in [" + IOUtils.class.getName() + "]:" + e.getMessage());
        } finally {
            // Closing runs in finally, so both ends are closed even after an error. Each close has
            // its own try, so a failure while closing the source still lets the destination be
            // closed.
            if (closeStreams) {
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException e) {
                        GeneralUtils.log("Sk:IOUtils", "Cannot close input stream in [" + IOUtils.class.getName() + "]: " + e.getMessage());
                    }
                }

                if (destination != null) {
                    try {
                        destination.close();
                    } catch (IOException e) {
                        GeneralUtils.log("Sk:IOUtils", "Cannot close output stream in [" + IOUtils.class.getName() + "]: " + e.getMessage());
                    }
                }
            }
        }
    }

    public static void copy(Reader source, Writer destination) {
        copy(source, destination, true);
    }

    public static void copy(Reader source, Writer destination, boolean closeStreams) {
        BufferedReader bufferedSource = null;
        char[] buffer = new char[4096];
        int charCount;

        try {
            // Closing bufferedSource later also closes the wrapped Reader.
            bufferedSource = new BufferedReader(source);

            while ((charCount = bufferedSource.read(buffer)) >= 0) {
                destination.write(buffer, 0, charCount);
            }
        } catch (IOException e) {
            GeneralUtils.log("Sk:IOUtils", "Error reading chars from source in [" + IOUtils.class.getName() + "]: " + e.getMessage());
        } finally {
            if (closeStreams) {
                // bufferedSource stays null only if the BufferedReader constructor threw, and in
                // that case no reader is closed.
                if (bufferedSource != null) {
                    try {
                        bufferedSource.close();
                    } catch (IOException e) {
                        GeneralUtils.log("Sk:IOUtils", "Cannot close reader in [" + IOUtils.class.getName() + "]: " + e.getMessage());
                    }
                }

                if (destination != null) {
                    try {
                        destination.close();
                    } catch (IOException e) {
                        GeneralUtils.log("Sk:IOUtils", "Cannot close writer in [" + IOUtils.class.getName() + "]: " + e.getMessage());
                    }
                }
            }
        }
    }
}
