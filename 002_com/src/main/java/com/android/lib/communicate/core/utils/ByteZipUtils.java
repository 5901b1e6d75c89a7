/*
 * Compresses and decompresses whole byte arrays with gzip in memory. Any IOException is rethrown
 * as IllegalStateException, so callers need not declare it.
 */
package com.android.lib.communicate.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 1. gzip 压缩与解压 <br>
 **/
public class ByteZipUtils {

    public static byte[] gZip(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The try-with-resources block closes the gzip stream before bos is read, and closing
        // writes the gzip trailer. Reading bos inside the block would return incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /**
     * Bytes after the gzip data, such as a packet's padding, are ignored.
     */
    public static byte[] unGZip(byte[] data) {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 once the gzip data ends, which ends the loop.
            while ((n = gzip.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
