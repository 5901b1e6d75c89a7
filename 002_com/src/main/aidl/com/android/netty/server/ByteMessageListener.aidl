package com.android.netty.server;

// Receives the packets of a message, one call a packet.
interface ByteMessageListener {
    void onReadBytes(in byte[] bytes);
}
