/*
 * Builds the pipeline for each new client socket: length-prefixed framing in both directions, then
 * chunked writes for large transfers, then ReceiveFileHandler, then a ClientFileHandler wired to
 * the listener given at construction, so every channel reports to that one listener.
 */
package com.android.lib.communicate.client.file;

import android.content.Context;

import com.android.lib.communicate.core.listener.ConnectionStateListener;
import com.android.lib.communicate.netty.filemessage.ReceiveFileHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.stream.ChunkedWriteHandler;

public class ClientFileInitializer extends ChannelInitializer<SocketChannel> {
  private static final String TAG = "ClientFileInitializer";
  private String tlsMode;
  private Context mContext;
  private ConnectionStateListener mConnectionStateListener;

  public ClientFileInitializer(
      final String TLS_MODE, Context context, ConnectionStateListener connectionStateListener) {
    tlsMode = TLS_MODE;
    mContext = context;
    mConnectionStateListener = connectionStateListener;
  }

  @Override
  protected void initChannel(SocketChannel ch) throws Exception {
    // Inbound frames start with a 4-byte length and may be at most 2048576 bytes. The decoder
    // strips the prefix, so a length of 10 followed by 10 bytes reaches the next handler as those
    // 10 bytes. LengthFieldPrepender adds the same 4-byte prefix to outgoing messages.
    ChannelPipeline pipeline = ch.pipeline();

    // Decoder + Encoder
    pipeline.addLast(
        "frameDecoder", new LengthFieldBasedFrameDecoder(2048576, 0, 4, 0, 4));
    pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));

    // Support write heavy
    pipeline.addLast(new ChunkedWriteHandler());

    // Save file
    pipeline.addLast(new ReceiveFileHandler());

    ClientFileHandler fileHandler = new ClientFileHandler();
    fileHandler.onConnectionStateChanged(mConnectionStateListener);
    pipeline.addLast(fileHandler);
  }
}
