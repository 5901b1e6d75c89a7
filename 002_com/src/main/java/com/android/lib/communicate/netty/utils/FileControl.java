package com.android.lib.communicate.netty.utils;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.stream.ChunkedFile;

import java.io.RandomAccessFile;

public class FileControl {

    private static final String TAG = "FileControl";

    private Channel channel;

    public FileControl(Channel channel) {
        this.channel = channel;

    }

    public void sendFile(String fileUrl) {
        RandomAccessFile randomAccessFile = null;
        ByteBuf byteBuf = null;
        try {
            // Mode "rw" creates an empty file when fileUrl does not exist, so a bad path gives a
            // zero-length send instead of an exception.
            randomAccessFile = new RandomAccessFile(fileUrl, "rw");

            ChunkedFile chunkedFile = new ChunkedFile(randomAccessFile);

            Log.d(TAG, "sendFile: FileLength = " + chunkedFile.length());
            // The listener also fires when the write fails. Only errors thrown synchronously reach
            // the catch below.
            channel.writeAndFlush(chunkedFile).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    Log.d(TAG, "operationComplete: file send ok");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "sendFile: ", e);
        }
    }
}
