/*
 * Encoder that gets the message's byte chunks from integrateMessage and writes them one after
 * another into a single outbound buffer.
 */
package com.android.lib.communicate.netty.bytemessage;

import com.android.lib.communicate.core.message.ByteMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

/**
 * 1. 消息 转 字节数组 可重写编码方案，分割具体业务内容
 *  <br>
 * <p>
 * 2.
 **/

public class Message2Bytes extends MessageToByteEncoder<ByteMessage> {

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext,ByteMessage byteMessage, ByteBuf byteBuf) throws Exception {
        List<byte[]> lists =   byteMessage.integrateMessage();
        for (byte[] b : lists) {
            byteBuf.writeBytes(b);
            // The base encoder passes byteBuf on only after encode returns, so this flush acts on
            // data written earlier; the chunks leave on a later flush, such as the writeAndFlush
            // in CommonHandler.
            channelHandlerContext.flush();
        }

    }
}
