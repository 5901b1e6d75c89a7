package com.android.lib.communicate.core.listener;

import io.netty.channel.ChannelHandlerContext;

public interface OnMessageReceivedListener {
  /**
   * Delivers a received message's type code, JSON and extra bytes, with the channel context it
   * arrived on.
   */
  void onMessageReceived(
      short type, String json, byte[] extra, ChannelHandlerContext ctx);
}
