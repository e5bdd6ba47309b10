/*
 * Tells whether a file is an archive by reading only its first four bytes and comparing them with
 * two fixed four-byte signatures.
 */
package com.rentevan.sound.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ZipUtil {
    private static byte[] ZIP_HEADER_1 = new byte[] { 80, 75, 3, 4 };
    private static byte[] ZIP_HEADER_2 = new byte[] { 80, 75, 5, 6 };

    /**
     * Returns false for a null file, a directory, a file shorter than four bytes, or a read error.
     */
    public static boolean isArchiveFile(File file) {
        if ((file == null) || (file.isDirectory()))
            return false;
        boolean isArchive = false;
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            byte[] buffer = new byte[4];
            int length = input.read(buffer, 0, 4);
            if (length == 4)
                isArchive = (Arrays.equals(ZIP_HEADER_1, buffer))
                        || (Arrays.equals(ZIP_HEADER_2, buffer));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeException) {
                }
            }
        }

        return isArchive;
    }
}
