/*
 * Callback given a decoded message and its raw bytes, returning a ByteMessage.
 */
package com.android.lib.communicate.core.listener;

import com.android.lib.communicate.core.message.ByteMessage;

public interface CommonTransmitListener<T extends ByteMessage> {
  ByteMessage onReadData(T message, byte[] bytes);
}
