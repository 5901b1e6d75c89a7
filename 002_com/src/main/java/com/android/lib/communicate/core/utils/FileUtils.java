/*
 * Recursively copies an Android asset path to the file system. A path with no listed children is
 * streamed out as a file. Otherwise a folder is made and each child is copied under the same
 * relative name.
 */
package com.android.lib.communicate.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 1. 文件工具 <br>
 **/
public class FileUtils {

    /**
     * Copies the asset folder assetFolder, with its subfolders, to destFolder.
     */
    public static void copyAssets(Context context, String assetFolder, String destFolder) throws IOException {
        String[] names = context.getAssets().list(assetFolder);
        // An asset file lists no children, so this branch is where bytes are copied; a null
        // listing is treated the same way.
        if (names == null || names.length == 0) {
            File dest = new File(destFolder);
            // Creates any missing parent folders so FileOutputStream can open dest.
            dest.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(assetFolder);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return;
        }
        new File(destFolder).mkdirs();
        for (String name : names) {
            // Child paths are joined with "/" on both the asset side and the destination side.
            copyAssets(context, assetFolder + "/" + name, destFolder + "/" + name);
        }
    }
}
