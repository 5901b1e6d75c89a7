/*
 * Prepares local storage for file transfer. It creates the two video directories on external
 * storage and makes sure the app's files directory holds a keystore tree copied from the assets.
 * The copy runs when that directory is missing, or when the entries inside its subdirectories do
 * not add up to seven. Exceptions are printed rather than thrown, so callers carry on.
 */
package com.android.lib.communicate.server.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.lib.communicate.core.utils.FileUtils;

import java.io.File;

/**
 * 用于 SuborNetty 的配置
 */
public class SuborNetty {

    private static final String TAG = "SuborNetty";

    /**
     * Both paths are resolved once, when the class loads, from the external storage root.
     */
    public static File SUBOR_2D_FILE = new File(Environment.getExternalStorageDirectory(), "SuborVRVideo/2D");
    public static File SUBOR_3D_FILE = new File(Environment.getExternalStorageDirectory(), "SuborVRVideo/3D");

    public static void initNettyFileTransfer(Context context) {

        try {
            //创建VR视频目录
            initFileDir();
            //拷贝 keystore 目录
            String filesDir = context.getFilesDir().toString();
            Log.d(TAG, "initNettyFileTransfer: " + filesDir);
            File file = new File(filesDir, "keystore");
            if (!file.exists()) {
                FileUtils.copyAssets(context, "keystore", filesDir + "/keystore");
            } else {
                int num = 0;
                File[] files = file.listFiles();
                for (File f : files) {
                    // a plain file holds no keys: it counts as none, so the assets are copied
                    File[] keys = f.listFiles();
                    // Counts one level deep, only the entries directly inside each subdirectory.
                    // Subdirectories holding 3 and 4 entries give 7 and no copy; 3 and 3 give 6,
                    // and the assets are copied again.
                    num += keys == null ? 0 : keys.length;
                }
                if (num != 7) {
                    FileUtils.copyAssets(context, "keystore", filesDir + "/keystore");
                }
                Log.d(TAG, "initNettyFileTransfer: "+num);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mkdirs also creates missing parents. It returns false when creation fails, which is only
     * logged.
     */
    public static void initFileDir() {
        if (!SUBOR_2D_FILE.exists()) {
            boolean mkdirs = SUBOR_2D_FILE.mkdirs();
            Log.v(TAG, "initNettyFileTransfer: 2d file dir " + mkdirs);
        }
        if (!SUBOR_3D_FILE.exists()) {
            boolean mkdirs = SUBOR_3D_FILE.mkdirs();
            Log.v(TAG, "initNettyFileTransfer: 3d file dir " + mkdirs);
        }
    }


}
