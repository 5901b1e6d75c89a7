/*
 * Base class for per-handler message processors. CommonHandler builds one by reflection and passes
 * each received byte array, with its channel context, to analyze. The other three methods do
 * nothing here, so a subclass overrides only the ones it needs.
 */
package com.android.lib.communicate.netty;

import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.netty.server.ByteMessageListener;

import io.netty.channel.ChannelHandlerContext;

public abstract class Callback<T extends ByteMessage> {

    /**
     * 1. 分析 <br>
     * <p>
     * 2.
     *
     * @param value
     */
    public abstract void analyze(byte[] value, ChannelHandlerContext channelHandlerContext);


    public void setByteMessageListener(ByteMessageListener l) {

    }

    /**
     * 取消回调
     */
    public void cancelRemoteCallback() {

    }

    /**
     * 添加消息回调监听
     *
     * @param l 添加的监听
     */
    public void addMessageCallback(CommonTransmitListener<T> l, Class<T> clazz) {

    }
}
