package com.android.lib.communicate.netty.filemessage;

import android.util.Log;

import com.android.lib.communicate.core.message.transmit.common.FileInfoMessage;
import com.android.lib.communicate.server.file.SuborNetty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends each frame to the file last described by setFileInfo, in SuborNetty's 3D or 2D folder.
 * Once the file reaches the described length it is closed and the description cleared; frames
 * that arrive with no description are dropped.
 */
public class ReceiveFileHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private static final String TAG = "ReceiveFileHandler";
    private static FileInfoMessage.JsonData sFileInfo;
    private static FileOutputStream sOut;

    /**
     * Describes the next file to arrive; a file of that name already there is appended to.
     */
    public static synchronized void setFileInfo(FileInfoMessage.JsonData fileInfo) {
        closeFile();
        sFileInfo = fileInfo;
    }

    private static File target() {
        return new File(sFileInfo.isIs3D() ? SuborNetty.SUBOR_3D_FILE : SuborNetty.SUBOR_2D_FILE, sFileInfo.getFileName());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        synchronized (ReceiveFileHandler.class) {
            if (sFileInfo == null) {
                Log.w(TAG, "channelRead0: no file described, dropped " + msg.readableBytes() + " bytes");
                return;
            }
            File file = target();
            if (sOut == null) {
                file.getParentFile().mkdirs();
                sOut = new FileOutputStream(file, true);
            }
            msg.readBytes(sOut, msg.readableBytes());
            if (file.length() >= sFileInfo.getFileLength()) {
                Log.d(TAG, "channelRead0: received " + file);
                closeFile();
                sFileInfo = null;
            }
        }
    }

    private static void closeFile() {
        if (sOut != null) {
            try {
                sOut.close();
            } catch (IOException e) {
                Log.e(TAG, "closeFile: ", e);
            }
            sOut = null;
        }
    }
}
