/*
 * Builds the pipeline for each accepted connection. The order is idle detection, the heartbeat
 * handler, the two outbound encoders, the inbound decoder, a fresh CommonHandler loaded with every
 * listener from the shared map, and finally ServerHandler, which records the connection. The idle
 * limits are 70 s for reading, 30 s for writing and 300 s for both. The listener objects
 * themselves are shared by all connections.
 */
package com.android.lib.communicate.server.chat;

import android.content.Context;

import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.netty.bytemessage.Bytes2Message;
import com.android.lib.communicate.netty.bytemessage.CommonHandler;
import com.android.lib.communicate.netty.bytemessage.Message2Bytes;
import com.android.lib.communicate.netty.bytemessage.MessageListBytes2Bytes;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChatServerChannelInitializer<T extends ByteMessage> extends ChannelInitializer {

    /**
     * 读取超时时间
     */
    private static final int READER_IDLE_TIMESECONDS = 70;
    /**
     * 写超时时间
     */
    private static final int WRITER_IDLE_TIMESECONDS = 30;
    /**
     * 总超时时间
     */
    private static final int ALL_IDLE_TIMESECONDS = 60 * 5;
    private Context mContext;
    private Map<CommonTransmitListener, Class> mListenerClassMap;

    /**
     * The map is kept by reference and read for each new channel, so entries added later apply
     * only to connections accepted afterwards.
     */
    ChatServerChannelInitializer(Context context, Map<CommonTransmitListener, Class> map) {
        mContext = context;
        mListenerClassMap = map;
    }

    @Override
    protected void initChannel(Channel ch) throws Exception {

        ChannelPipeline pipe = ch.pipeline();
        /**
         * IdleStateHandler 心跳检测处理
         *      入参说明: 读超时时间、写超时时间、所有超时时间、时间格式
         */
        pipe.addLast(new IdleStateHandler(
                READER_IDLE_TIMESECONDS, WRITER_IDLE_TIMESECONDS, ALL_IDLE_TIMESECONDS, TimeUnit.SECONDS));
        //在管道中添加我们自己的接收数据实现方法
        pipe.addLast(new HeartBeatServerHandler());
        pipe.addLast(new Message2Bytes());
        pipe.addLast(new MessageListBytes2Bytes());
        pipe.addLast(new Bytes2Message());

        // A new CommonHandler is made per channel, so its listener map and callback manager belong
        // to one connection.
        CommonHandler<T> commonHandler = new CommonHandler<>(CallbackManager.class);
        //回调注册...
        for(Map.Entry<CommonTransmitListener, Class> entry: mListenerClassMap.entrySet()){
            // Every entry is registered before the handler joins the pipeline, so no message
            // reaches it without its callbacks.
            commonHandler.getCallbackManager().addMessageCallback(entry.getKey(),entry.getValue());
        }
        pipe.addLast(commonHandler);

        // Added last, so it sees only what the handlers before it pass on.
        pipe.addLast(new ServerHandler(mContext));

    }

}
