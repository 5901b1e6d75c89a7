package com.android.lib.communicate.client.chat;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.message.transmit.common.OKMessage;
import com.android.lib.communicate.core.utils.ThreadPool;
import com.android.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.android.netty.server.ByteMessageListener;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * 专用于回应AIDL上的回调通讯参数
 */

public class ByteReceiveAidlHandler extends ByteReceiveHandler {
    /**
     * Besides normal parsing, forwards each complete message on a pool thread to every registered
     * remote ByteMessageListener, split into packets.
     */
    private static final String TAG = "ByteReceiveAidlHandler";
    private ExecutorService aidlCallbackThread = ThreadPool.getThreadPool().getExecutorService();
    private CallbackRunnable mCallbackRunnable = new CallbackRunnable();
    /**
     * Used only for its subpackage splitting.
     */
    private ByteMessage mByteMessage = new OKMessage();

    @Override
    protected byte[] disposeMessage(byte[] completeMessage, boolean isGzip, boolean isBytesMsg, boolean isOnePackage, ChannelHandlerContext h) {
        completeMessage = super.disposeMessage(completeMessage, isGzip, isBytesMsg, isOnePackage, h);
        // One shared runnable is queued per message, so a single run can drain several messages
        // and a later run may find the queue empty. Runs take turns (see run()).
        mCallbackRunnable.putMessage(completeMessage);
        aidlCallbackThread.execute(mCallbackRunnable);
        return completeMessage;
    }

    // created here: a relay thread that found none could replace the list a listener was just put in
    private RemoteCallbackList<ByteMessageListener> mByteMessageRemoteCallbackList = new RemoteCallbackList<>();
    private class CallbackRunnable implements Runnable {

        /**
         * Iteration works on a snapshot, so removing inside the loop and adding from another
         * thread are both allowed. Messages added mid-run wait for a later run.
         */
        private List<byte[]> messageQueue = new CopyOnWriteArrayList<>();

        void putMessage(byte[] message) {
            messageQueue.add(message);
        }

        @Override
        public void run() {
            // one relay at a time, and never while a listener is set or cancelled: each run takes
            // what the last one left, so no message goes out twice or is lost to a second broadcast
            synchronized (ByteReceiveAidlHandler.this) {
                for (byte[] mMessageByte : messageQueue) {
                    List<byte[]> subpackage = mByteMessage.subpackage(mMessageByte);
                    if (mByteMessageRemoteCallbackList != null) {
                        // beginBroadcast and finishBroadcast must be paired. Each listener gets all
                        // packets of a message, in order, before the next listener starts.
                        final int N = mByteMessageRemoteCallbackList.beginBroadcast();
                        for (int i = 0; i < N; i++) {
                            for (byte[] message : subpackage) {
                                try {
                                    ByteMessageListener broadcastItem = mByteMessageRemoteCallbackList.getBroadcastItem(i);
                                    broadcastItem.onReadBytes(message);
                                } catch (RemoteException e) {
                                    Log.e(TAG, "CallbackRunnable run: ", e);
                                }
                            }
                        }
                        mByteMessageRemoteCallbackList.finishBroadcast();
                    } else {
                        // After cancelRemoteCallback, the message is dropped rather than kept, and an
                        // empty list is created.
                        mByteMessageRemoteCallbackList = new RemoteCallbackList<>();
                    }
                    messageQueue.remove(mMessageByte);
                }
            }
        }
    }
    /*
    *
    *注册AIDL回调
     */
    public synchronized void setByteMessageListener(ByteMessageListener mByteMessageListener) {
        // The list is created again after cancelRemoteCallback.
        if (mByteMessageRemoteCallbackList == null)
            mByteMessageRemoteCallbackList = new RemoteCallbackList<>();
        mByteMessageRemoteCallbackList.register(mByteMessageListener);

    }

    public synchronized void cancelRemoteCallback() {
        // After this the list is gone, and a later setByteMessageListener creates a new one.
        if (mByteMessageRemoteCallbackList != null) {
            //遍历所有回调１去除，防止内存泄露
            int N = mByteMessageRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < N; i++) {
                mByteMessageRemoteCallbackList.unregister(mByteMessageRemoteCallbackList.getBroadcastItem(i));
            }
            mByteMessageRemoteCallbackList.finishBroadcast();
            mByteMessageRemoteCallbackList.kill();
            mByteMessageRemoteCallbackList = null;
        }
    }

}
