/*
 * Netty inbound handler at the end of the file client's pipeline. It reports channel activation
 * and deactivation to one ConnectionStateListener and logs the channel's id and both socket
 * addresses. It closes the channel when an exception reaches it. The listener must be set through
 * onConnectionStateChanged before the channel becomes active, or the events go unreported.
 */
package com.android.lib.communicate.client.file;

import android.util.Log;

import com.android.lib.communicate.core.listener.ConnectionStateListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;

public class ClientFileHandler extends ChannelInboundHandlerAdapter {
  private static final String TAG = "ClientFileHandler";

  /**
   * Null until onConnectionStateChanged is called; each callback checks for null, so an unset
   * listener only skips notification.
   */
  private ConnectionStateListener mConnectionStateListener;

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    Log.d(TAG, "ClientFileHandler.channelActive");
    if (null != mConnectionStateListener) {
      mConnectionStateListener.onConnected();
    }

    Channel channel = ctx.channel();
    ChannelId channelId = channel.id();
    Log.d(TAG, "channelActive channelId: " + channelId.asLongText());
    InetSocketAddress localAddress = (InetSocketAddress) channel.localAddress();
    Log.d(TAG, "channelActive localAddress: " + localAddress.toString());
    InetSocketAddress remoteAddress = (InetSocketAddress) channel.remoteAddress();
    Log.d(TAG, "channelActive remoteAddress: " + remoteAddress.toString());
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // The close is requested before the listener's onDisconnected runs.
    ctx.close();
    if (null != mConnectionStateListener) {
      mConnectionStateListener.onDisconnected();
    }

    Channel channel = ctx.channel();
    ChannelId channelId = channel.id();
    Log.d(TAG, "channelInactive channelId: " + channelId.asLongText());
    InetSocketAddress localAddress = (InetSocketAddress) channel.localAddress();
    Log.d(TAG, "channelInactive localAddress: " + localAddress.toString());
    InetSocketAddress remoteAddress = (InetSocketAddress) channel.remoteAddress();
    Log.d(TAG, "channelInactive remoteAddress: " + remoteAddress.toString());
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    // Any exception closes the channel, which in turn fires channelInactive and so the listener's
    // onDisconnected.
    ctx.close();
    cause.printStackTrace();
  }

  public void onConnectionStateChanged(ConnectionStateListener connectionStateListener) {
    mConnectionStateListener = connectionStateListener;
  }
}
