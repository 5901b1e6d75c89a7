/*
 * Rebuilds messages that arrive as a series of frames, where the first byte of each frame marks
 * its role, and then decodes the complete payload. analyze strips that marker byte and appends the
 * rest of the frame to buffer. On a single-frame message or an end frame, analyze calls
 * disposeMessage. disposeMessage gunzips the bytes when needed and, for payloads that are not
 * BytesMsg, splits them into a short type, a JSON string and extra bytes for the listener. buffer
 * and the two flags are kept between calls, so the frames of one message must arrive in order and
 * must not interleave with another message on the same instance.
 */
package com.android.lib.communicate.netty.bytemessage;

import android.util.Log;

import com.android.lib.communicate.core.listener.OnMessageReceivedListener;
import com.android.lib.communicate.core.utils.ByteUtils;
import com.android.lib.communicate.core.utils.ByteZipUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Arrays;

/**
 * 1. 按首字节拼接分包并处理完整消息 <br>
 * <p>
 * 2.
 **/
// 首字节：-1 未压缩首包，-2 压缩首包，-3 BytesMsg未压缩首包，-4 BytesMsg压缩首包，
// -5 单包完整消息，0 中间包，1 结束包（拼接后处理）
public class ByteReceiveHandler {
    private static final String TAG = "ByteReceiveHandler";


    /**
     * 1. 字节流数据缓存 <br>
     *
     * <p>
     * 2.
     */
    private byte[] buffer = new byte[0];

    private OnMessageReceivedListener mOnMessageReceivedListener;

    /**
     * Set by a first frame and read when the end frame arrives, so it applies to the whole message
     * being assembled.
     */
    private boolean isGzip;

    private boolean isBytesMsg;

    public void analyze(byte[] value, ChannelHandlerContext channelHandlerContext) {

        Log.d(TAG, "analyze: " + Arrays.toString(value) );

        // Null and empty frames are ignored without touching buffer, so any message being
        // assembled is kept.
        if (value == null) {
            return;
        } else if (value.length == 0) {
            return;
        }
        Log.d(TAG, "analyze: " + value.length );
        if (value[0] == -1) {  // 未压缩分包首包
            // Every first-frame marker throws away any partial message still in buffer and resets
            // both flags before it starts collecting the new one.
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
        }else if (value[0] == -2) { //压缩分包首包
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            isGzip = true;
        } else if (value[0] == -3) { //未压缩BytesMsg分包首包
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            isBytesMsg = true;
        } else if (value[0] == -4) { //压缩BytesMsg分包首包
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            isBytesMsg = true;
            isGzip = true;
        } else if (value[0] == -5) { //单包完整消息
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            // Dispatched at once with both flags false, so a single-frame message is never
            // gunzipped or treated as BytesMsg.
            disposeMessage(buffer, isGzip, isBytesMsg, true, channelHandlerContext);
        } else if (value[0] == 1) {  // 分包结束包
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            // Dispatch uses the flags set by the first frame; the reset comes afterwards so the
            // next message starts clean.
            disposeMessage(buffer, isGzip, isBytesMsg, false, channelHandlerContext);
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
        } else if (value[0] == 0) {  // 分包中间包
            // Middle frames only append; a frame whose first byte matches none of these markers is
            // dropped without notice.
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
        }
    }


    /**
     * 1. 正式处理消息 <br>
     * <p>
     * 2.
     *
     * @param datas
     * @return
     */
    protected byte[] disposeMessage(byte[] datas, boolean isGzip, boolean isBytesMsg, boolean isOnePackage, ChannelHandlerContext channelHandlerContext) {

        Log.d(TAG, "disposeMessage: isGzip = " + isGzip + " isBytesMsg = " + isBytesMsg + " isOnePackage = " + isOnePackage);

        // 处理之后的数据
        byte[] plainDatas = null;

        // Null and empty input both return an empty array and never reach the listener.
        if (datas == null) {
            Log.d(TAG, "disposeMessage: datas is null");
            return new byte[0];
        } else if (datas.length == 0) {
            Log.d(TAG, "disposeMessage: datas is null");
            return new byte[0];
        }

        // 如果采取了压缩方案
        if (isGzip) {  //是 gzip 压缩
            plainDatas = ByteZipUtils.unGZip(datas);
        } else { //不是 gzip 压缩
            plainDatas = datas;
        }

        // BytesMsg payloads are returned after decompression, without parsing and without reaching
        // the listener.
        if (!isBytesMsg) {

            // 消息类型
            short type = ByteUtils.byteToShort(Arrays.copyOfRange(plainDatas, 0, 2));
            // json 长度
            int jsonLength = ByteUtils.byteToInt(Arrays.copyOfRange(plainDatas, 2, 6));
            // json 数据
            String jsonData = "";
            // 附加数据
            byte[] extraData = new byte[0];
            try {
                // After the 6 header bytes come jsonLength bytes of UTF-8 JSON, then an optional
                // 4-byte extra length and the extra bytes. Example: for 25 bytes with jsonLength
                // 10 and extraLength 5, the JSON is bytes 6..15 and the extra data is bytes
                // 20..24. With extraLength 9 the bound check fails (9 > 25-20), so extraData stays
                // empty but the JSON is still delivered.
                if (jsonLength < 0 || jsonLength > plainDatas.length - 6) {
                    throw new IllegalArgumentException("json length out of range: " + jsonLength);
                }
                jsonData = new String(Arrays.copyOfRange(plainDatas, 6, 6 + jsonLength), "UTF-8");
                // A payload that ends right after the JSON has no extra-length field and keeps the
                // empty extraData.
                if (plainDatas.length >= 10 + jsonLength) {
                    int extraLength = ByteUtils.byteToInt(Arrays.copyOfRange(plainDatas, 6 + jsonLength, 10 + jsonLength));
                    if (extraLength > 0 && extraLength <= plainDatas.length - 10 - jsonLength) {
                        extraData = Arrays.copyOfRange(plainDatas, 10 + jsonLength, 10 + jsonLength + extraLength);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "disposeMessage: "+ e );
                return plainDatas; // a message that cannot be read reaches no listener
            }

            Log.i(TAG, "disposeMessage: " + type);
            Log.i(TAG, "disposeMessage: " + jsonData);
            Log.i(TAG, "disposeMessage: " + Arrays.toString(extraData));


            // Without a listener, the parsed message is only logged.
            if (mOnMessageReceivedListener != null) {
                mOnMessageReceivedListener.onMessageReceived(type, jsonData, extraData, channelHandlerContext);
            }

        }
        // analyze ignores this return value; it matters only to direct callers or subclasses.
        return plainDatas;
    }


    /**
     * 1. 设置回调监听 <br>
     * <p>
     * 2.
     *
     * @param l 添加的监听
     */
    public void setOnMessageReceivedListener(OnMessageReceivedListener l) {

        mOnMessageReceivedListener = l;
    }
}
