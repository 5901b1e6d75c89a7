/*
 * Turns raw inbound bytes into typed messages and hands them to listeners. analyze passes the
 * bytes to a ByteReceiveHandler, whose callback looks up the message class for the short type,
 * parses the JSON into that class and calls each listener registered for it. Listeners are stored
 * in the CommonHandler's map, not here, so registration and lookup both go through the
 * CommonHandler. A non-null reply from a listener is written back through the CommonHandler on the
 * context the message arrived on.
 */
package com.android.lib.communicate.server.chat;

import android.util.Log;

import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.listener.OnMessageReceivedListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.message.Compatable;
import com.android.lib.communicate.core.utils.GsonUtil;
import com.android.lib.communicate.netty.Callback;
import com.android.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.android.lib.communicate.netty.bytemessage.CommonHandler;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

public class CallbackManager<T extends ByteMessage> extends Callback<T> {

    private static final String TAG = "CallbackManager";
    private ByteReceiveHandler mByteReceiveHandler;
    private CommonHandler mCommonHandler;

    @Override
    public void analyze(byte[] data, ChannelHandlerContext channelHandlerContext) {
        mByteReceiveHandler.analyze(data, channelHandlerContext);
    }

    /**
     * mReceivedListener is a field initializer, so it is already set when the body runs and the
     * ByteReceiveHandler gets a non-null listener.
     */
    public CallbackManager(CommonHandler commonHandler) {
        mCommonHandler = commonHandler;
        mByteReceiveHandler = new ByteReceiveHandler();
        mByteReceiveHandler.setOnMessageReceivedListener(mReceivedListener);
        addDefaultCallback();
    }

    //添加默认相应，需要添加短线重连相关回复 ...
    private void addDefaultCallback() {

    }

    /**
     * Registration only forwards to the CommonHandler; this class keeps no listener state of its
     * own.
     */
    @Override
    public void addMessageCallback(CommonTransmitListener<T> listener, Class<T> clientReadMsgClass) {
        mCommonHandler.setOnReceiveMessageListener(listener, clientReadMsgClass);
    }

    private OnMessageReceivedListener mReceivedListener = new OnMessageReceivedListener() {
        /**
         * @param type                 消息类型
         * @param jsonStr              数据内容
         * @param extra
         * @param channelHandlerContext
         */
        @Override
        public void onMessageReceived(short type, String jsonStr, byte[] extra,
                                      ChannelHandlerContext channelHandlerContext) {

            // recvMessage is reassigned for each matching entry, so every matching listener gets
            // its own freshly parsed object.
            T recvMessage = null;
            Class<T> messageClass = null;
            try {
                // An unknown type leaves messageClass null, and no listener matches, as the map
                // holds no null class.
                messageClass = (Class<T>) Compatable.getDataType(type);
            } catch (Exception e) {
                Log.e(TAG, "onMessageReceived: ", e);
            }
            Map<CommonTransmitListener<T>, Class<T>> listenerClassMap = mCommonHandler.getListenerClassMap();
            for (Map.Entry<CommonTransmitListener<T>, Class<T>> listenerClassEntry : listenerClassMap.entrySet()) {
                Class<T> msgClass = listenerClassEntry.getValue();
                // Classes are compared by identity, so a listener registered for a superclass does
                // not get a subclass message. If type maps to class A, only entries whose value is
                // exactly A are called.
                if (msgClass == messageClass) {
                    try {
                        if (msgClass != null) {
                            recvMessage = (T) GsonUtil.parseJson(jsonStr, messageClass);
                        } else {
                            Log.w(TAG, "onMessageReceived: not find suitable message class type");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onMessageReceived: ", e);
                        continue; // an unreadable message reaches no listener
                    }

                    // Each matching listener may return a reply, so one inbound message can
                    // produce several outbound ones.
                    ByteMessage sendMsg = listenerClassEntry.getKey().onReadData(recvMessage, extra);

                    //send msg to netty controller, then send to client
                    /**
                     * 针对于回复单独一个客户端而写的
                     */
                    if (sendMsg != null) {
                        // The reply goes only to the channel the message came from, not to every
                        // client.
                        mCommonHandler.sendMessage(channelHandlerContext, sendMsg);
                    }
                }

            }
        }
    };


}
