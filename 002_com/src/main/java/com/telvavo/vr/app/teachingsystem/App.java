/*
 * Keeps a static reference to the Application for code that has no Context, then installs MultiDex
 * and a global exception handler that only logs what it catches. At startup it binds two
 * communication services, and it forwards messages to Unity objects through a static helper.
 */
package com.telvavo.vr.app.teachingsystem;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.android.lib.communicate.aidl.CommunicateWizard;
import com.android.lib.communicate.aidl.SystemPermissionWizard;
import com.android.lib.communicate.core.message.Compatable;
import com.unity3d.player.UnityPlayer;
import com.wanjian.cockroach.Cockroach;

public class App extends Application {
    private static final String TAG = "SuborVRLauncher";

    private static final boolean RELEASE = false;
    private static Context sContext;

    /**
     * Passes straight through to UnityPlayer: gameObject and methodName name the Unity object and
     * its method, and param is the single string argument.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String param) {
        UnityPlayer.UnitySendMessage(gameObject, methodName, param);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Static initialisers elsewhere read getAppContext, so this is set first; until onCreate
        // runs it returns null.
        sContext = this;

        MultiDex.install(this);
        Cockroach.install(new Cockroach.ExceptionHandler() {

            @Override
            public void handlerException(final Thread thread, final Throwable throwable) {
                // The handler can be called on any thread, so the log call is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run: ", throwable);
                    }
                });
            }
        });
        Compatable.initCompatable();
        CommunicateWizard.getCommunicateWizard(this).bindService();
        SystemPermissionWizard.getCommunicateWizard(this).bindService();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
