/*
 * Turns Base64 text that carries gzip data back into the UTF-8 text it holds, reading the unzipped
 * bytes into memory in 4 KB chunks.
 */
package com.syrivik.student.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class ZipUtils {

    /**
     * Base64 text of gzip data to the UTF-8 text it holds; null when it is no such text.
     */
    public static String decompressForGzip(String compressed) {
        if (compressed == null || compressed.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(compressed, Base64.DEFAULT);
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
