/*
 * Stand-in for the server app's system service (the server app is not part of this project):
 * its SystemPermissionInterface binder does the file, folder and brightness work on this device,
 * and answers the subject of the last subject broadcast.
 */
package com.telvavo.vr.server.modules.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.netty.server.ByteMessageListener;
import com.android.netty.server.SystemPermissionInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Each binder call acts directly on this device. Creating or deleting a folder reports nothing
 * back, while a failed read or write reaches the caller as a RemoteException that carries only the
 * exception text. The subject answer stays null until the receiver, which is registered in
 * onCreate, gets a broadcast.
 */
public class SystemServer extends Service {
    public static final String ACTION = "com.telvavo.vr.server.modules.server.SystemServer";
    public static final String SUBJECT_ACTION = "com.telvavo.vr.launcher.LaunchActivity.subject.action";

    private volatile String mCurrentSubject;

    private final BroadcastReceiver mSubjectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCurrentSubject = intent.getStringExtra("current_subject");
        }
    };

    private final SystemPermissionInterface.Stub mBinder = new SystemPermissionInterface.Stub() {
        @Override
        public void checkSDCardDir(String path) {
            new File(path).mkdirs();
        }

        @Override
        public void deleteFile(String filePath) {
            new File(filePath).delete();
        }

        @Override
        public void readFile(String filePath, ByteMessageListener listener) throws RemoteException {
            try {
                listener.onReadBytes(Files.readAllBytes(new File(filePath).toPath()));
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }

        @Override
        public void writeFile(String path, byte[] bytes, boolean append) throws RemoteException {
            try (FileOutputStream out = new FileOutputStream(path, append)) {
                out.write(bytes);
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }

        @Override
        public void setSystemBrightness(int progress) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
        }

        @Override
        public String getCurrentSubject() {
            return mCurrentSubject;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mSubjectReceiver, new IntentFilter(SUBJECT_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mSubjectReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
