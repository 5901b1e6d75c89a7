/*
 * Singleton client for an AIDL byte service: it binds the service, registers a byte listener, and
 * turns incoming bytes into typed messages for the app's listeners. Bytes pushed by the service
 * reach onReadBytes and go to ByteReceiveHandler, which reassembles them and calls
 * mOnMessageReceivedListener for each complete message. That listener maps dataType to a class,
 * parses the JSON into it, and calls each listener registered for that class. Any non-null reply
 * goes back through sendMessage, which splits the frame into packets. Call getCommunicateWizard,
 * then bindService; until the service connects, sendMessage drops messages. A failed connect, a
 * disconnect or a failed send requests a rebind.
 */
package com.android.lib.communicate.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.lib.communicate.core.ITransmitter;
import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.listener.ConnectionStateListener;
import com.android.lib.communicate.core.listener.OnMessageReceivedListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.message.Compatable;
import com.android.lib.communicate.core.utils.GsonUtil;
import com.android.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.android.netty.server.ByteMessageListener;
import com.android.netty.server.CommunicateAidl;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 使用aidl通讯时，作为client端的控制器；负责控制外界和service端的交互；并且收到父APP进程的消息解析、分发处理功能
 * 这里作为aidl的代理，实现了ITransmitter接口
 */
public class CommunicateWizard<T extends ByteMessage> implements ITransmitter<T> {
    private static final String TAG = "CommunicateWizard";
    /**
     * Holds the single instance; it is assigned only inside getCommunicateWizard while sLock is
     * held.
     */
    private static CommunicateWizard sCommunicateWizard;
    //AIDL服务端的接口
    private volatile CommunicateAidl mCommunicateAidl;
    //保证单例创建的线程安全
    private static Lock sLock = new ReentrantLock();
    private Context mContext;
    //将收到的字节流解析为消息，再交给mOnMessageReceivedListener分发
    private ByteReceiveHandler mByteReceiveHandler;
    /**
     * True means the next onServiceConnected should run setup. Setup clears it on success; a
     * disconnect or unbindService sets it again.
     */
    private boolean connectionFlag = true;
    /**
     * True only from a successful setup until a disconnect or unbindService.
     */
    private boolean isBind;

    /**
     * Instance field initializers run before this body, so mOnMessageReceivedListener, declared
     * further down, is already non-null when it is handed to the byte handler here.
     */
    private CommunicateWizard(Context context) {
        if (sCommunicateWizard != null) {
            throw new RuntimeException("CommunicateWizard only can ini 1 time.");
        }
        mContext = context;
        mByteReceiveHandler = new ByteReceiveHandler();
        mByteReceiveHandler.setOnMessageReceivedListener(mOnMessageReceivedListener);
    }

    /**
     * Only the first caller's Context is kept; the Context passed on later calls is ignored.
     */
    public static CommunicateWizard getCommunicateWizard(Context context) {
        sLock.lock();
        try {
            //1、判断是否已经赋值单例实例；如果已经有人new了，则你不用重新new了
            if (sCommunicateWizard == null) {
                sCommunicateWizard = new CommunicateWizard(context);
            }
            return sCommunicateWizard;
        } finally {
            sLock.unlock();
        }
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Can be called many times with the same mServiceConnection, from connection failures,
     * disconnects and failed sends. Because the service is also started, it keeps running after
     * the binding ends.
     */
    public void bindService() {
        Log.i(TAG, "bindService: ");
        /*intent要启动的服务*/
        final Intent intent = new Intent();
        intent.setPackage("com.telvavo.vr.server");
        intent.setAction("com.telvavo.aidl.godfeer.client.NettyService");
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
                // One try on this binder: a failure logs and requests a new bind, and returns so
                // the main thread is not held. connectionFlag stays false after success, so a
                // later onServiceConnected skips setup until a disconnect or unbind resets it.
                try {
                    // asInterface returns null for a null binder; the throw below sends that case
                    // down the same log-and-rebind path as a remote failure.
                    mCommunicateAidl = CommunicateAidl.Stub.asInterface(service);
                    if (mCommunicateAidl == null) {
                        throw new NullPointerException();
                    }
                    // After this registration the service can push bytes to
                    // mByteMessageListener.onReadBytes.
                    mCommunicateAidl.setByteMessageListener(mByteMessageListener);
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
            // With the proxy cleared, sendMessage drops messages until a new connection finishes
            // setup.
            mCommunicateAidl = null;

            isBind = false;
            //恢复连接标志位，以便重新连接
            connectionFlag = true;
            //意外断开时重新绑定服务
            bindService();
        }

    };

    /**
     * Runs on a binder thread. No Netty channel exists here, so the context passed on is null, and
     * analyze calls mOnMessageReceivedListener once a message is complete.
     */
    private ByteMessageListener mByteMessageListener = new ByteMessageListener.Stub() {
        @Override
        public void onReadBytes(byte[] bytes) throws RemoteException {
            mByteReceiveHandler.analyze(bytes, null);
        }
    };

    /**
     * Each listener whose registered class is the same Class object as the one mapped from
     * dataType gets the message; the match is by identity. If JSON parsing fails, that listener is
     * skipped. Any non-null reply is sent back over AIDL.
     */
    private OnMessageReceivedListener mOnMessageReceivedListener = new OnMessageReceivedListener() {
        /**
         * 收到完整消息后，解析并分发给对应的监听器
         * @param dataType
         * @param json
         * @param extra
         * @param channelHandlerContext
         */
        @Override
        public void onMessageReceived(short dataType, String json, byte[] extra, ChannelHandlerContext channelHandlerContext) {
            // 分发出去：
            //1、将dataType对应的消息类型到byteMessage中去
            Class messageClass = null;
            T clientMessage = null;
            try {
                // If the lookup throws, messageClass stays null. The ConcurrentHashMap below holds
                // no null values, so no entry matches and the message reaches no listener.
                messageClass = Compatable.getDataType(dataType);
            } catch (Exception e) {
                Log.e(TAG, "onMessageReceived: ", e);
            }

            //2、根据子app的具体业务需求，来绑定需要下发的指定的不同的消息对象
            for (Map.Entry<CommonTransmitListener<T>, Class<T>> listenerClassEntry : mListenerClassMap.entrySet()) {
                //客户端可能存在多个Class；所以要一一去判断，到时有问题，就不会转发到回调上去了
                if (listenerClassEntry.getValue() == messageClass) {

                    // Example: a listener registered with class A and a dataType that maps to A
                    // gives that listener the JSON parsed as A; listeners registered with other
                    // classes are passed over.
                    try {
                        //1、将json解析为对应的数据类型
                        if (messageClass != null) {
                            //解析为具体对象，给子app回调适用
                            clientMessage = (T) GsonUtil.parseJson(json, messageClass);
                        } else {
                            Log.w(TAG, "onMessageReceived: not find suitable message class type");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onMessageReceived: ", e);
                        continue; // an unreadable message reaches no listener
                    }

                    // The listener runs on the binder thread, and its reply is sent from that
                    // thread too.
                    ByteMessage responseMessage = listenerClassEntry.getKey().onReadData(clientMessage, extra);
                    if (responseMessage != null)
                        sendMessage(responseMessage);
                }
            }
        }
    };

    /**
     * Left empty; the connection-state listener passed in is not stored, so connection changes are
     * only logged.
     */
    @Override
    public void onConnectionStateChanged(ConnectionStateListener connectionStateListener) {

    }

    /**
     * Maps each listener to the one class it accepts. Registering the same listener again replaces
     * its class. The map is read on the binder thread while the app may register or remove
     * listeners.
     */
    private Map<CommonTransmitListener<T>, Class<T>> mListenerClassMap = new ConcurrentHashMap<>();

    /**
     * 概述：
     * 设置接收消息监听器：用于存储和管理CommonTransmitListener及其消息类型
     *
     * @param listener
     * @param messageClass
     */
    @Override
    public void setOnReceiveMessageListener(CommonTransmitListener<T> listener, Class<T> messageClass) {
        // ConcurrentHashMap throws NullPointerException if either the listener or the class is
        // null.
        mListenerClassMap.put(listener, messageClass);
    }


    /**
     * 概述：
     * 用于服务端直接返回请求端
     *
     * @param h
     * @param response
     */
    @Override
    public void sendMessage(ChannelHandlerContext h, T response) {
        // The context is ignored; every reply goes over the single AIDL connection.
        sendMessage(response);
    }


    /**
     * combineBytes builds the whole frame and subpackage splits it into pieces, which are sent in
     * order. A RemoteException on one piece logs and requests a rebind, and the loop still tries
     * the remaining pieces.
     */
    public void sendMessage(ByteMessage message) {
        //3、将组装的字节流分包
        // one read of the field: a disconnect on the main thread may clear it meanwhile
        CommunicateAidl communicateAidl = mCommunicateAidl;
        // When the proxy is null (not connected yet, after a disconnect or after unbindService),
        // the message is dropped without notice.
        if (communicateAidl != null) {
            byte[] bytes = message.combineBytes();
            List<byte[]> subpackage = message.subpackage(bytes);
            //4、一一发送分包
            for (byte[] pb : subpackage) {
                try {
                    communicateAidl.sendMesage(pb);
                } catch (RemoteException e) {
                    Log.e(TAG, "sendMessage: ", e);
                    bindService();
                }
            }

        }
    }

    /**
     * Listeners that are not registered are ignored, and a call with no arguments does nothing.
     */
    public void removeReceiveMessageListener(CommonTransmitListener... listener) {
        for (CommonTransmitListener l : listener) {
            if (mListenerClassMap.containsKey(l)) {
                mListenerClassMap.remove(l);
            }
        }
    }

    public void removeAllListener() {
        mListenerClassMap.clear();
    }

    /**
     * Android throws IllegalArgumentException if this connection is not currently bound.
     */
    public void unbindService() {
        // Also clears listeners and the binder, so a later bindService registers again. The
        // service started in bindService is not stopped here.
        getContext().unbindService(mServiceConnection);
        mCommunicateAidl = null;
        isBind = false;
        connectionFlag = true;
        removeAllListener();
    }

    /**
     * Not an atomic check: the binder callbacks can change the field right after it is read.
     */
    public boolean isBind() {
        return isBind;
    }
}
