package com.android.netty.server;

import com.android.netty.server.ByteMessageListener;

// The server app's netty service: the bound app's listener and the packets it sends.
interface CommunicateAidl {
    void setByteMessageListener(ByteMessageListener listener);
    void sendMesage(in byte[] bytes);
}
