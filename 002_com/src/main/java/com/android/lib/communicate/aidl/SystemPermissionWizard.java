/*
 * Singleton proxy for a system-permission AIDL service that performs file, brightness and subject
 * operations for the caller. bindService starts and binds the service. On connect, the binding
 * counts as usable only after checkSDCardDir succeeds on SUBOR_DIR. Each public method forwards to
 * the remote interface. Any exception, including the NullPointerException from a call made before
 * connecting or after a disconnect, is logged and triggers a rebind. Call getCommunicateWizard,
 * then bindService, before using the proxy methods.
 */
package com.android.lib.communicate.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.android.netty.server.ByteMessageListener;
import com.android.netty.server.SystemPermissionInterface;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 绑定系统权限服务，并代理其文件、亮度等操作
 */
public class SystemPermissionWizard {
    private static final String TAG = "SystemPermissionWizard";
    /**
     * Resolved once, when the class loads, under the external storage root. It is passed to the
     * service on every successful connect.
     */
    public static File SUBOR_DIR = new File(Environment.getExternalStorageDirectory(), "SuborVRVideo");
    private static SystemPermissionWizard sSystemPermissionWizard;
    //AIDL服务端的接口
    private SystemPermissionInterface mSystemPermissionInterface;
    //保证单例创建的线程安全
    private static Lock sLock = new ReentrantLock();
    private Context mContext;
    /**
     * True means the next onServiceConnected runs setup. It is cleared after a successful check
     * and set again on disconnect.
     */
    private boolean connectionFlag = true;
    private boolean isBind;

    /**
     * Returns this class's singleton despite the method name. Only the first Context is kept.
     */
    public static SystemPermissionWizard getCommunicateWizard(Context context) {
        sLock.lock();
        try {
            //1、判断是否已经赋值单例实例；如果已经有人new了，则你不用重新new了
            if (sSystemPermissionWizard == null) {
                sSystemPermissionWizard = new SystemPermissionWizard(context);
            }
            return sSystemPermissionWizard;
        } finally {
            sLock.unlock();
        }
    }


    /**
     * Only reached through getCommunicateWizard, which holds sLock and checks for an existing
     * instance first.
     */
    private SystemPermissionWizard(Context context) {
        if (sSystemPermissionWizard != null) {
            throw new RuntimeException("CommunicateWizard only can ini 1 time.");
        }
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Also called by every proxy method that fails, so one burst of failed calls can request
     * several binds.
     */
    public void bindService() {
        Log.d(TAG, "bindService: ");
        /*intent要启动的服务*/
        final Intent intent = new Intent();
        intent.setPackage("com.telvavo.vr.server");
        intent.setAction("com.telvavo.vr.server.modules.server.SystemServer");
        //先启动服务，再绑定
        getContext().startService(intent);
        getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected: ");
            //链接标志位：在进入逻辑后，防止多次绑定
            if (connectionFlag) {
                // The connection counts as usable only when checkSDCardDir on SUBOR_DIR succeeds.
                // A failed try logs, requests a rebind and returns so the main thread is not held.
                try {
                    mSystemPermissionInterface = SystemPermissionInterface.Stub.asInterface(service);
                    if (mSystemPermissionInterface == null) {
                        throw new NullPointerException();
                    }
                    // A remote failure here counts as a failed connect: isBind stays false and a
                    // rebind is requested.
                    mSystemPermissionInterface.checkSDCardDir(SUBOR_DIR.getPath());
                    isBind = true;
                    connectionFlag = false;
                } catch (Exception e) {
                    Log.e(TAG, "onServiceConnected: ", e);
                    bindService();//失败则重新绑定服务
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected: ");
            // From here until the next connect, every proxy call throws NullPointerException into
            // its own catch, and each one requests another bind.
            mSystemPermissionInterface = null;

            isBind = false;
            //恢复连接标志位，以便重新连接
            connectionFlag = true;
            //意外断开时重新绑定服务
            bindService();
        }

    };

    /**
     * Every proxy method follows one rule: any exception, including a call made before the service
     * connects, is logged and triggers a rebind. The call itself is not repeated; deleteFile,
     * readFile and writeFile return false then, so the caller knows it did not happen.
     */
    public void checkSDCardDir(String path) {
        try {
            mSystemPermissionInterface.checkSDCardDir(path);
        } catch (Exception e) {
            Log.e(TAG, "checkSDCardDir: ", e);
            bindService();
        }
    }

    /**
     * True only says the remote call returned without an exception; the outcome on the service
     * side is not checked here.
     */
    public boolean deleteFile(String filePath) {
        try {
            mSystemPermissionInterface.deleteFile(filePath);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "deleteFile: ", e);
            bindService();
        }
        return false;
    }

    /**
     * The listener is handed to the service, which can deliver the file's bytes through its
     * onReadBytes.
     */
    public boolean readFile(String filePath, ByteMessageListener.Stub byteMessageListener) {
        try {
            mSystemPermissionInterface.readFile(filePath, byteMessageListener);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "readFile: ", e);
            bindService();
        }
        return false;
    }

    /**
     * The append flag is forwarded unchanged; its meaning is up to the service.
     */
    public boolean writeFile(String path, byte[] bytes, boolean append) {
        try {
            mSystemPermissionInterface.writeFile(path, bytes, append);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeFile: ", e);
            bindService();
        }
        return false;
    }

    /**
     * The value is forwarded unchanged; this class applies no range check.
     */
    public void setSystemBrightness(int progress) {
        try {
            mSystemPermissionInterface.setSystemBrightness(progress);
        } catch (Exception e) {
            Log.e(TAG, "setSystemBrightness: ", e);
            bindService();
        }
    }

    /**
     * Null on failure, which the caller cannot tell apart from a null returned by the service.
     */
    public String getCurrentSubject() {
        try {
            return mSystemPermissionInterface.getCurrentSubject();
        } catch (Exception e) {
            Log.e(TAG, "getCurrentSubject: ", e);
            bindService();
        }
        return null;
    }

    /**
     * Set only after a successful connect check, and cleared on disconnect.
     */
    public boolean isBind() {
        return isBind;
    }
}
