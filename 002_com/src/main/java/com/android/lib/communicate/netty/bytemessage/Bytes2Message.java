/*
 * Netty decoder that cuts the inbound byte stream into fixed 20-byte arrays, however the reads
 * split or merge the bytes. ByteToMessageDecoder calls decode again while output keeps coming, so
 * 45 buffered bytes yield two arrays and the last 5 bytes wait for more data.
 */
package com.android.lib.communicate.netty.bytemessage;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * 1. 字节转 消息：  粘包、半包 <br>
 * <p>
 * 2.
 **/

public class Bytes2Message extends ByteToMessageDecoder {
    private static final String TAG = "Bytes2Message";

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
        // 按固定 20 字节切分数据包
        if (byteBuf.readableBytes() >= 20) {
            Log.d(TAG, "decode: ");
            byte[] bytes = new byte[20];
            byteBuf.readBytes(bytes, 0, 20); //复制粘包后的内容
            list.add(bytes);
        }
    }
}
