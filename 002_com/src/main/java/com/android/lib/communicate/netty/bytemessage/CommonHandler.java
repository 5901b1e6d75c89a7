/*
 * Inbound Netty handler that passes each decoded byte array to a Callback, which it creates by
 * reflection from the class given to its constructor. It sends messages by writing them to the
 * channel. It also keeps a map from each receive listener to the message class that listener asked
 * for. It exposes that map and the callback, and it forwards byte-listener and cancel requests to
 * the same callback.
 */
package com.android.lib.communicate.netty.bytemessage;

import android.util.Log;

import com.android.lib.communicate.core.ITransmitter;
import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.listener.ConnectionStateListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.netty.Callback;
import com.android.netty.server.ByteMessageListener;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.vidageek.mirror.dsl.Mirror;

/**
 *
 * 消息处理Handler
 *
 * @param <T> 消息类型
 */
public class CommonHandler<T extends ByteMessage> extends SimpleChannelInboundHandler implements ITransmitter<T> {

    private static final String TAG = "CommonHandler";

    public CommonHandler(Class clazz) {
        // The callback class needs a constructor whose single parameter type is this handler's
        // runtime class, and that constructor receives this handler. Field initializers have
        // already run at this point, so mListenerClassMap is non-null during that call. If
        // construction fails, the error is only logged and mCallbackManager stays null.
        try {
            // 反射创建回调管理类，构造参数为当前 Handler
            mCallbackManager =
                    (Callback<T>) new Mirror().on(clazz).
                            reflect().
                            constructor().
                            withArgs(this.getClass()).
                            newInstance(this);

        } catch (Exception e) {
            Log.e(TAG, "CommonHandler: ", e);
        }
    }


    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {

        // This cast needs an earlier decoder, such as Bytes2Message, to produce byte[].
        mCallbackManager.analyze((byte[]) msg, channelHandlerContext);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ctx.flush();
    }


    private Callback<T> mCallbackManager;

    /**
     * listener - Class * 1. 消息接受监听 <br>
     * <p>
     * 2. 当消息不确定时 即可以是任意消息， 在设置监听时，指定消息类型，回调时准确执行符合消息类型的监听
     * 例如： 正确消息 {@link com.android.lib.communicate.core.message.transmit.common.OKMessage}
     * <p>
     * 错误消息 {@link com.android.lib.communicate.core.message.transmit.common.ErrorMessage}
     */

    private Map<CommonTransmitListener<T>, Class<T>> mListenerClassMap
            = new ConcurrentHashMap<CommonTransmitListener<T>, Class<T>>();

    /**
     * 1. 设置 消息接受监听 <br>
     * <p>
     * 2.
     *
     * @param commonTransmitListener 针对当前消息的监听
     * @param clazzType              Class 类型
     */
    @Override
    public void setOnReceiveMessageListener(CommonTransmitListener<T> commonTransmitListener,
                                            Class<T> clazzType) {
        // The map is keyed by listener, so registering the same listener again replaces its class;
        // ConcurrentHashMap rejects a null listener or a null class.
        mListenerClassMap.put(commonTransmitListener, clazzType);
    }


    /**
     * 1. 发送消息    由编码器将消息转换为字节发送出去
     * <p>
     * 2.
     *
     * @param channelHandlerContext
     */
    @Override
    public void sendMessage(ChannelHandlerContext channelHandlerContext, T message) {

        // Writing on the channel rather than the context sends the message through the whole
        // outbound pipeline, where an encoder such as Message2Bytes turns it into bytes.
        channelHandlerContext.channel().writeAndFlush(message);

    }


    @Override
    public void onConnectionStateChanged(ConnectionStateListener connectionStateListener) {

    }


    public Map<CommonTransmitListener<T>, Class<T>> getListenerClassMap() {
        // Returns the live map, so changes made by a caller affect this handler's registrations.
        return mListenerClassMap;
    }

    public Callback<T> getCallbackManager() {
        return mCallbackManager;
    }

    public void setByteMessageListener(ByteMessageListener l) {
        mCallbackManager.setByteMessageListener(l);
    }

    /**
     * 取消回调
     */
    public void cancelRemoteCallback() {
        mCallbackManager.cancelRemoteCallback();
    }



}
