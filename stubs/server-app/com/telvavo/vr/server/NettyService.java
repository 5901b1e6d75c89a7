/*
 * Stand-in for the server app's netty service (the server app is not part of this project).
 * Its CommunicateAidl binder hands the bound app's listener to the project's
 * ByteReceiveAidlHandler and feeds it every packet the app sends, so each message the app sends
 * comes back to the app's listeners.
 */
package com.telvavo.vr.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.lib.communicate.client.chat.ByteReceiveAidlHandler;
import com.android.netty.server.ByteMessageListener;
import com.android.netty.server.CommunicateAidl;

public class NettyService extends Service {
    public static final String ACTION = "com.telvavo.aidl.godfeer.client.NettyService";

    private final ByteReceiveAidlHandler mHandler = new ByteReceiveAidlHandler();

    private final CommunicateAidl.Stub mBinder = new CommunicateAidl.Stub() {
        @Override
        public void setByteMessageListener(ByteMessageListener listener) {
            mHandler.setByteMessageListener(listener);
        }

        // One packet at a time: the app's thread and the relay thread (a listener's reply) both send.
        @Override
        public synchronized void sendMesage(byte[] bytes) {
            mHandler.analyze(bytes, null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
