/*
 * Tracks which file clients are connected and reports each arrival and departure. One instance
 * sits in each accepted channel's pipeline. When it is added, it puts its channel into a static
 * ChannelGroup and into a static map keyed by the remote address string; when it is removed, it
 * takes the channel out of both. Each change sends a local broadcast. FileServer reads these
 * static collections to pick send targets, so they are shared by every channel in the process.
 */
package com.android.lib.communicate.server.file;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileServerHandler extends ChannelInboundHandlerAdapter {


    private static final String TAG = "FileServerHandler";
    /**
     * 客户端连接会触发
     */

    public static final String CHANNEL_STATUS = "com.telvavo.lib.communicate.server.file.FileServerHandler.CHANNEL_STATUS";
    public static final String EXTRA_ADDED_OR_REMOVE = "added_or_remove";
    public static final String EXTRA_INETADDRESS = "inet_address";
    /**
     * A DefaultChannelGroup also drops a channel by itself once that channel closes.
     */
    private static ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /**
     * Written from worker event loop threads and read from FileServer callers' threads, so it uses
     * a concurrent map.
     */
    public static Map<String, Channel> clientMap = new ConcurrentHashMap<>();
    private LocalBroadcastManager mLocalBroadcastManager;

    FileServerHandler(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        channels.add(incoming);
        Log.d(TAG, "SYSTEM CHANNEL SIZE: " + channels.size());
        InetSocketAddress clientAddress = (InetSocketAddress) incoming.remoteAddress();
        Log.d(TAG, "handlerAdded clientAddress: " + clientAddress.toString());
        clientMap.put(clientAddress.toString(), incoming);
        sendBroadcast(true, clientAddress.toString());
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        channels.remove(incoming);
        Log.d(TAG, "SYSTEM CHANNEL SIZE: " + channels.size());
        InetSocketAddress clientAddress = (InetSocketAddress) incoming.remoteAddress();
        Log.d(TAG, "handlerRemoved clientAddress: " + clientAddress.toString());
        clientMap.remove(clientAddress.toString());
        sendBroadcast(false, clientAddress.toString());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "channelActive: ");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "channelInactive: ");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        ctx.close();
    }

    static ChannelGroup getChannels() {
        return channels;
    }

    /**
     * Receivers filter on CHANNEL_STATUS. The boolean is true for a connected client and false for
     * one that left, and LocalBroadcastManager keeps the intent inside the process.
     */
    private void sendBroadcast(boolean addedOrRemove, String clientInetAddress) {
        Intent intent = new Intent(CHANNEL_STATUS);
        intent.putExtra(EXTRA_ADDED_OR_REMOVE,addedOrRemove);
        intent.putExtra(EXTRA_INETADDRESS,clientInetAddress);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
