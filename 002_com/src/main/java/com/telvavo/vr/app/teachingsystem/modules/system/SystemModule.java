/*
 * Holds the cover value Unity should show and pushes it to Unity's Connect object. The value is
 * set from outside through setLaunchCover, or forced to NO_COVER when the disconnect broadcast
 * arrives, which also pushes it at once. onResume re-sends whatever value is held. While the value
 * is null or empty nothing is sent.
 */
package com.telvavo.vr.app.teachingsystem.modules.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.telvavo.vr.app.teachingsystem.App;
import com.telvavo.vr.app.teachingsystem.ui.UnityInterface;

public class SystemModule {
    private static final String TAG = "SystemModule";
    private Context mContext;

    private static final String ACTION_NETTY_DISCONNECTED =
            "com.telvavo.lib.communicate.client.chat.disconnected";

    /**
     * Null until setLaunchCover or a disconnect broadcast sets it.
     */
    private String launchCover;

    public SystemModule(Context context) {
        mContext = context;
        mContext.registerReceiver(nettyConnectionStateReceiver,
                new IntentFilter(ACTION_NETTY_DISCONNECTED));
    }

    private BroadcastReceiver nettyConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_NETTY_DISCONNECTED.equals(intent.getAction())) {
                // A disconnect overrides any launch value and is pushed immediately rather than
                // waiting for onResume.
                launchCover = UnityInterface.NO_COVER;
                changeCover();
            }
        }
    };

    private void changeCover() {
        // Guards against sending before any value is set.
        if (!TextUtils.isEmpty(launchCover)) {
            App.UnitySendMessage(UnityInterface.UNITY_CONNECT, UnityInterface.UNITY_COVER_MESSAGE, launchCover);
        }
    }

    public void onResume() {
        changeCover();
    }

    public void onDestroy() {
        mContext.unregisterReceiver(nettyConnectionStateReceiver);
    }

    public void setLaunchCover(String launchCover) {
        this.launchCover = launchCover;
    }
}
