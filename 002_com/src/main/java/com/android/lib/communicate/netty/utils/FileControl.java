package com.android.lib.communicate.netty.utils;

import android.util.Log;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.stream.ChunkedFile;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileControl {

    private static final String TAG = "FileControl";

    private Channel channel;

    public FileControl(Channel channel) {
        this.channel = channel;

    }

    public void sendFile(String fileUrl) {
        RandomAccessFile randomAccessFile = null;
        try {
            // read-only: a read-only file is sent, and a missing one is an error, not an empty send
            randomAccessFile = new RandomAccessFile(fileUrl, "r");

            ChunkedFile chunkedFile = new ChunkedFile(randomAccessFile);

            Log.d(TAG, "sendFile: FileLength = " + chunkedFile.length());
            // The listener also fires when the write fails. Only errors thrown synchronously reach
            // the catch below; the write closes the file itself when it ends or fails.
            channel.writeAndFlush(chunkedFile).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (future.isSuccess()) {
                        Log.d(TAG, "operationComplete: file send ok");
                    } else {
                        Log.e(TAG, "operationComplete: file send failed", future.cause());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "sendFile: ", e);
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
