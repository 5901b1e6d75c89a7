/*
 * Contract for a typed message transport: callers register a listener for incoming messages of
 * class T, send a T over a given channel context, and subscribe to connection up and down events.
 */
package com.android.lib.communicate.core;

import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.listener.ConnectionStateListener;
import com.android.lib.communicate.core.message.ByteMessage;

import io.netty.channel.ChannelHandlerContext;

public interface ITransmitter<T extends ByteMessage> {
  void setOnReceiveMessageListener(CommonTransmitListener<T> listener, Class<T> messageClass);

  void sendMessage(ChannelHandlerContext context, T message);

  void onConnectionStateChanged(ConnectionStateListener connectionStateListener);
}
