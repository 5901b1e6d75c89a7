/*
 * Callback implementation that sends AIDL-side bytes through a ByteReceiveAidlHandler and
 * dispatches the parsed messages to listeners kept in a CommonHandler. analyze feeds bytes into
 * the handler, which reassembles them, queues each complete message for its registered remote
 * ByteMessageListeners and calls mReceivedListener. mReceivedListener maps dataType to a class,
 * parses the JSON, calls the matching listeners from CommonHandler's map, and sends replies
 * through CommonHandler on the incoming context. Listener registration and the remote-callback
 * list are both delegated, so this class keeps no listener state of its own.
 */
package com.android.lib.communicate.client.chat;

import android.util.Log;

import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.listener.OnMessageReceivedListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.message.Compatable;
import com.android.lib.communicate.core.utils.GsonUtil;
import com.android.lib.communicate.netty.Callback;
import com.android.lib.communicate.netty.bytemessage.CommonHandler;
import com.android.netty.server.ByteMessageListener;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

/**
 *负责AIDL交互通讯：解析收到的消息并分发给CommonHandler中登记的监听器
 */
public class CallbackManager<T extends ByteMessage> extends Callback<T> {
    private static final String TAG = "CallbackManager";
     /**
      * Created in the constructor, so analyze cannot run before the handler exists.
      */
     private ByteReceiveAidlHandler mByteReceiveAidlHandler;

    private CommonHandler mCommonHandler;
    @Override
    public void analyze(byte[] pb, ChannelHandlerContext h) {
        // The context travels with the bytes, and mReceivedListener uses it to address any reply.
        mByteReceiveAidlHandler.analyze(pb,h);
    }

    public CallbackManager(CommonHandler commonHandler) {
        mCommonHandler = commonHandler;
        mByteReceiveAidlHandler = new ByteReceiveAidlHandler();
        // Wires the dispatch listener before any bytes can arrive.
        mByteReceiveAidlHandler.setOnMessageReceivedListener(mReceivedListener);
        addDefaultCallback();
    }

    private OnMessageReceivedListener mReceivedListener = new OnMessageReceivedListener() {
        // A listener runs only when its registered class is identical to the one mapped from
        // dataType, and it is skipped if parsing fails. A non-null reply is sent back through
        // mCommonHandler on the context the bytes came with.
        @Override
        public void onMessageReceived(short dataType, String json, byte[] extra, ChannelHandlerContext channelHandlerContext) {
            Class messageClass = null;
            T clientMessage = null;

            try {
                // If the lookup throws, messageClass stays null, and no listener registered with a
                // class will match it.
                messageClass = Compatable.getDataType(dataType);
            } catch (Exception e) {
                Log.e(TAG, "onMessageReceived: ", e);
            }

            // Read fresh for each message, so listeners added through addMessageCallback take
            // effect on the next message.
            Map<CommonTransmitListener<T>, Class<T>> listenerClassMap = mCommonHandler.getListenerClassMap();
            for (Map.Entry<CommonTransmitListener<T>, Class<T>> listenerClassEntry : listenerClassMap.entrySet()) {
                //客户端可能存在多个Class；所以要一一去判断，到时有问题，就不会转发到回调上去了
                if (listenerClassEntry.getValue() == messageClass) {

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

                    // A reply is sent to the same context the request came in on.
                    ByteMessage responseMessage = listenerClassEntry.getKey().onReadData(clientMessage, extra);
                    if (responseMessage != null)
                        mCommonHandler.sendMessage(channelHandlerContext, responseMessage);
                }
            }
        }
    };

    /**
     * Empty, so the constructor installs no default listeners.
     */
    private void addDefaultCallback() {

    }

    /*
    *
    *注册AIDL回调
     */
    @Override
    public void setByteMessageListener(ByteMessageListener mByteMessageListener) {
        // Registration goes to the handler's remote-callback list, which receives every complete
        // message.
        mByteReceiveAidlHandler.setByteMessageListener(mByteMessageListener);
    }

    @Override
    public void addMessageCallback(CommonTransmitListener<T> commonTransmitListener, Class<T> receiveClass) {
        // The listener is stored in CommonHandler's map, which mReceivedListener reads.
        mCommonHandler.setOnReceiveMessageListener(commonTransmitListener,receiveClass);
    }

    @Override
    public void cancelRemoteCallback() {
        // After this call the handler's callback list is gone until setByteMessageListener creates
        // a new one.
        mByteReceiveAidlHandler.cancelRemoteCallback();
    }

}
