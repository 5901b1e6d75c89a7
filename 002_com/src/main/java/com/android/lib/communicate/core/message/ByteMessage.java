package com.android.lib.communicate.core.message;

import com.android.lib.communicate.core.utils.ByteUtils;
import com.android.lib.communicate.core.utils.ByteZipUtils;
import com.android.lib.communicate.core.utils.GsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 1. 所有消息的基类：类型码、JSON 与附加字节 <br>
 * <p>
 * 2. 编码：类型码(2) + JSON 长度(4) + JSON(UTF-8) + 附加长度(4) + 附加字节；
 * 分包：每包 20 字节，首字节为标志，其余 19 字节为数据
 **/
public abstract class ByteMessage {
    public static String CLIENT_SOCKET_ADDRESS;
    public static String SERVER_SOCKET_ADDRESS;

    /** Packet size, as Bytes2Message cuts the stream. */
    private static final int PACKET_SIZE = 20;
    private static final int GZIP_THRESHOLD = 500;

    /** Transient: the extra bytes travel after the JSON, not inside it. */
    protected transient byte[] extra;

    protected abstract String businessJson();

    protected String toJson(Object src) {
        return GsonUtil.toJson(src);
    }

    public abstract static class BusinessJson {
        protected abstract Class<? extends BusinessJson> getClassType();
    }

    public byte[] combineBytes() {
        byte[] type = ByteUtils.shortToByte(Compatable.getDataType(getClass()).getType());
        byte[] json = businessJson().getBytes(StandardCharsets.UTF_8);
        byte[] extraBytes = extra == null ? new byte[0] : extra;
        byte[] bytes = ByteUtils.combine2Bytes(type, ByteUtils.intToByte(json.length));
        bytes = ByteUtils.combine2Bytes(bytes, json);
        bytes = ByteUtils.combine2Bytes(bytes, ByteUtils.intToByte(extraBytes.length));
        return ByteUtils.combine2Bytes(bytes, extraBytes);
    }

    /**
     * Splits bytes into packets: the first flagged with flag (-1 plain, -2 gzip), middle ones 0,
     * the last 1; at least two packets, the last padded with zeros.
     */
    public List<byte[]> subpackage(byte[] bytes, byte flag) {
        int payload = PACKET_SIZE - 1;
        int count = Math.max(2, (bytes.length + payload - 1) / payload);
        List<byte[]> packets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            byte[] packet = new byte[PACKET_SIZE];
            packet[0] = i == 0 ? flag : (i == count - 1 ? (byte) 1 : (byte) 0);
            int from = Math.min(i * payload, bytes.length);
            int to = Math.min(from + payload, bytes.length);
            System.arraycopy(bytes, from, packet, 1, to - from);
            packets.add(packet);
        }
        return packets;
    }

    public List<byte[]> subpackage(byte[] bytes) {
        return subpackage(bytes, (byte) -1);
    }

    /**
     * The encoded message as packets, gzipped and flagged -2 past 500 bytes.
     */
    public List<byte[]> integrateMessage() {
        byte[] combineBytes = combineBytes();
        if (combineBytes.length > GZIP_THRESHOLD) {
            return subpackage(ByteZipUtils.gZip(combineBytes), (byte) -2);
        }
        return subpackage(combineBytes, (byte) -1);
    }
}
