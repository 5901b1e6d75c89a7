/*
 * Encoder that joins a list of byte arrays, in list order, into one outbound buffer; an empty list
 * adds no bytes.
 */
package com.android.lib.communicate.netty.bytemessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

/**
 * 1. 将字节数组列表依次写出 <br>
 * <p>
 * 2.
 **/
public class MessageListBytes2Bytes extends MessageToByteEncoder<List<byte[]>> {
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, List<byte[]> list, ByteBuf byteBuf) throws Exception {
        for (byte[] b :list) {
            byteBuf.writeBytes(b);
        }
        // Runs once, after all arrays are written; as in Message2Bytes, byteBuf itself is passed
        // on only after encode returns.
        channelHandlerContext.flush();
    }
}
