/*
 * Netty inbound handler for a client connection. It reports connect and disconnect to an optional
 * ConnectionStateListener and logs each channel's id and addresses. On activation it also stores
 * the local and remote addresses in static ByteMessage fields, which every channel shares. Errors
 * are printed and close the channel.
 */
package com.android.lib.communicate.client.chat;

import android.util.Log;

import com.android.lib.communicate.core.listener.ConnectionStateListener;
import com.android.lib.communicate.core.message.ByteMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;

public class ClientHandler extends ChannelInboundHandlerAdapter {

    private static final String TAG = "ClientHandler";

    private ConnectionStateListener mConnectionStateListener;

    /**
     * 连接成功调用
     *
     * @param ctx
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The listener is notified before the addresses are recorded below.
        Log.d(TAG,"ClientHandler.channelActive");
        if(mConnectionStateListener != null)
            mConnectionStateListener.onConnected();
        //本地地址
        Channel channel = ctx.channel();
        ChannelId channelId = channel.id();
        Log.d(TAG, "channelActive channelId: " + channelId.asLongText());
        InetSocketAddress localAddress = (InetSocketAddress)channel.localAddress();
        // Static and shared by every channel, so the most recently activated channel overwrites
        // the value.
        ByteMessage.CLIENT_SOCKET_ADDRESS = localAddress.toString();
        Log.d(TAG, "channelActive localAddress: " + localAddress.toString());
        InetSocketAddress remoteAddress = (InetSocketAddress)channel.remoteAddress();
        // Set the same way; nothing in this handler clears it on disconnect.
        ByteMessage.SERVER_SOCKET_ADDRESS = remoteAddress.toString();
        Log.d(TAG, "channelActive remoteAddress: " + remoteAddress.toString());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Closes the context first, then notifies the listener and logs the addresses.
        ctx.close();
        //跟服务端断开链接
        if (mConnectionStateListener != null)
            mConnectionStateListener.onDisconnected();
        //本地地址
        Channel channel = ctx.channel();
        ChannelId channelId = channel.id();
        Log.d(TAG, "channelInactive channelId: " + channelId.asLongText());
        InetSocketAddress localAddress = (InetSocketAddress)channel.localAddress();
        Log.d(TAG, "channelInactive localAddress: " + localAddress.toString());
        InetSocketAddress remoteAddress = (InetSocketAddress)channel.remoteAddress();
        Log.d(TAG, "channelInactive remoteAddress: " + remoteAddress.toString());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // In Netty, closing an active channel fires channelInactive, so the listener then receives
        // onDisconnected.
        cause.printStackTrace();

        ctx.close();
    }

    /**
     * Replaces any earlier listener. Passing null stops notifications, because both callbacks
     * check for null.
     */
    public void onConnectionStateChanged(ConnectionStateListener connectionStateListener) {
        this.mConnectionStateListener  = connectionStateListener;
    }
}
