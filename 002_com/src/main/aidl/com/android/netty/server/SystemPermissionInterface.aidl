package com.android.netty.server;

import com.android.netty.server.ByteMessageListener;

// The server app's system service: file, folder and brightness work it has the rights for.
interface SystemPermissionInterface {
    void checkSDCardDir(String path);
    void deleteFile(String filePath);
    void readFile(String filePath, ByteMessageListener listener);
    void writeFile(String path, in byte[] bytes, boolean append);
    void setSystemBrightness(int progress);
    String getCurrentSubject();
}
