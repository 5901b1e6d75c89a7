/*
 * Round-trips ByteMessages through the library's codecs. NoteMessage is registered under type code
 * 10. Message2Bytes encodes it, Bytes2Message cuts the stream into packets, and ByteReceiveHandler
 * reassembles them, with its listener recording type, JSON and extra bytes into received. Further
 * tests cover an OKMessage dispatched through CommonHandler's callback manager, an unregistered
 * type code that reaches the raw listener but no typed callback, and a Date kept intact through
 * GsonUtil's array round trip.
 */
package com.android.lib.communicate.core.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.listener.OnMessageReceivedListener;
import com.android.lib.communicate.core.message.transmit.common.OKMessage;
import com.android.lib.communicate.core.utils.GsonUtil;
import com.android.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.android.lib.communicate.netty.bytemessage.Bytes2Message;
import com.android.lib.communicate.netty.bytemessage.CommonHandler;
import com.android.lib.communicate.netty.bytemessage.Message2Bytes;
import com.android.lib.communicate.server.chat.CallbackManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ByteMessageTest {

    /** A program's own message type: JSON text and extra bytes. */
    public static class NoteMessage extends ByteMessage {
        /**
         * The only serialised field, so the expected JSON is {"text":"..."}.
         */
        String text;

        NoteMessage(String text, byte[] extra) {
            this.text = text;
            this.extra = extra;
        }

        @Override
        protected String businessJson() {
            return toJson(this);
        }
    }

    private final List<Object[]> received = new ArrayList<>();
    private final ByteReceiveHandler handler = new ByteReceiveHandler();

    @Before
    public void register() {
        // Compatable is reset before each test and NoteMessage is mapped to code 10, because
        // combineBytes looks up the type code by class.
        Compatable.initCompatable();
        Compatable.getCompatable().addTab((short) 10, NoteMessage.class);
        handler.setOnMessageReceivedListener(new OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(short type, String json, byte[] extra, ChannelHandlerContext ctx) {
                received.add(new Object[]{type, json, extra});
            }
        });
    }

    /** Encoded by Message2Bytes, cut by Bytes2Message into 20-byte packets, read by ByteReceiveHandler. */
    private List<byte[]> throughNetty(ByteMessage message) {
        // Message2Bytes' output is read as one ByteBuf and fed whole to Bytes2Message, which emits
        // byte[] packets. Each packet goes to handler.analyze as soon as it is read, with a null
        // context.
        EmbeddedChannel out = new EmbeddedChannel(new Message2Bytes());
        out.writeOutbound(message);
        EmbeddedChannel in = new EmbeddedChannel(new Bytes2Message());
        in.writeInbound((ByteBuf) out.readOutbound());
        List<byte[]> packets = new ArrayList<>();
        for (byte[] packet; (packet = in.readInbound()) != null; ) {
            packets.add(packet);
            handler.analyze(packet, null);
        }
        return packets;
    }

    @Test
    public void messagesArriveWholePlainAndGzipped() {
        char[] longText = new char[2000];
        Arrays.fill(longText, 'x');
        // The short mixed-script text stays under 500 encoded bytes and is sent plain. The 2000
        // x's push the encoding past 500 bytes, so it is gzipped and its first packet carries flag
        // -2.
        for (String text : new String[]{"hola, 你好", new String(longText)}) {
            received.clear();
            List<byte[]> packets = throughNetty(new NoteMessage(text, new byte[]{7, -8, 9}));
            assertEquals(text.length() > 500 ? -2 : -1, packets.get(0)[0]);
            // Whatever the length, the last packet is flagged 1, and exactly one message must come
            // out.
            assertEquals(1, packets.get(packets.size() - 1)[0]);
            assertEquals(1, received.size());
            assertEquals((short) 10, received.get(0)[0]);
            assertEquals("{\"text\":\"" + text + "\"}", received.get(0)[1]);
            // The extra bytes travel after the JSON, not inside it, and must come back byte for
            // byte.
            assertArrayEquals(new byte[]{7, -8, 9}, (byte[]) received.get(0)[2]);
        }
    }

    @Test
    public void shortMessagesAndUnknownTypes() {
        OKMessage ok = new OKMessage(new OKMessage.JsonData());
        // Encoded and cut by the message's own methods, without Netty, then fed packet by packet
        // to the callback manager.
        List<byte[]> packets = ok.subpackage(ok.combineBytes());
        final List<ByteMessage> dispatched = new ArrayList<>();
        // Only the callback registered for OKMessage.class is called, and it receives the decoded
        // OKMessage object.
        CommonHandler<ByteMessage> common = new CommonHandler<>(CallbackManager.class);
        common.getCallbackManager().addMessageCallback(new CommonTransmitListener<ByteMessage>() {
            @Override
            public ByteMessage onReadData(ByteMessage message, byte[] bytes) {
                dispatched.add(message);
                return null;
            }
        }, (Class) OKMessage.class);
        for (byte[] packet : packets) {
            common.getCallbackManager().analyze(packet, null);
        }
        assertEquals(1, dispatched.size());
        assertEquals(true, ((OKMessage) dispatched.get(0)).getJsonData().isOK());

        // An OKMessage built without JsonData encodes its JSON as {}.
        OKMessage empty = new OKMessage();
        byte[] unknown = empty.combineBytes();
        // Overwrites the low byte of the big-endian type code. The test then expects the code to
        // read 99, which has no registered class.
        unknown[1] = 99;
        packets = empty.subpackage(unknown);
        // Even a short encoding yields the minimum of two packets, each 20 bytes, with the last
        // one padded.
        assertEquals(2, packets.size());
        assertEquals(20, packets.get(1).length);
        for (byte[] packet : packets) {
            common.getCallbackManager().analyze(packet, null);
            handler.analyze(packet, null);
        }
        // The unknown code reaches no typed callback, so dispatched still holds only the earlier
        // OKMessage. The raw listener still receives the type and JSON.
        assertEquals(1, dispatched.size());
        assertEquals((short) 99, received.get(0)[0]);
        assertEquals("{}", received.get(0)[1]);
        assertNull(Compatable.getDataType((short) 99));
    }

    static class Stamp {
        Date at;
    }

    @Test
    public void jsonArraysKeepTheDatePatternOfToJson() throws Exception {
        Stamp stamp = new Stamp();
        // The date has whole seconds only. The assertion checks that parseJsonArray reads back the
        // date text toJson wrote as the same instant.
        stamp.at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 14:07:09");
        List<Stamp> parsed = GsonUtil.parseJsonArray(GsonUtil.toJson(new Stamp[]{stamp}), Stamp[].class);
        assertEquals(stamp.at, parsed.get(0).at);
    }
}
