/*
 * Builds the pipeline for each accepted client channel. Inbound bytes are cut into frames by a
 * 4-byte length prefix, which is stripped before the frames reach ReceiveFileHandler and
 * FileServerHandler. Outbound, ChunkedWriteHandler turns ChunkedFile writes into buffers, and the
 * prepender adds a 4-byte length to each one.
 */
package com.android.lib.communicate.server.file;

import android.content.Context;

import com.android.lib.communicate.netty.filemessage.ReceiveFileHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.stream.ChunkedWriteHandler;

public class ServerFileInitializer extends ChannelInitializer<SocketChannel> {

    private static final String TAG = "ServerFileInitializer";

    private String tlsMode;

    private Context mContext;

    public ServerFileInitializer(String TLS_MODE, Context context) {
        tlsMode = TLS_MODE;
        mContext = context;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // 处理沾包和拆包问题
        pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(2048576, 0, 4, 0, 4));
        pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));

        // Outbound writes travel from the tail toward the head, so ChunkedWriteHandler splits a
        // file first and the prepender then frames each chunk. An 8192-byte chunk becomes 8196
        // bytes on the wire.
        pipeline.addLast(new ChunkedWriteHandler());
        pipeline.addLast(new ReceiveFileHandler());
        pipeline.addLast(new FileServerHandler(mContext));
    }
}
