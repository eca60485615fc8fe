/*
 * Reads or writes a whole file in one call, closing the stream in finally whether or not an
 * IOException is thrown; the exception still reaches the caller. readFile holds the entire file in
 * memory.
 */
package com.evrovan.plus.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    private IoUtils() {
    }

    public static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at the end of the file and may return fewer than 4096 bytes, so only
            // len bytes are copied each time.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        // FileOutputStream without append replaces any existing content of the file.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }
    }
}
