/*
 * Starts EchoServer on a free port and connects two Netty clients, each built from the library's
 * own handlers and logging the OKMessages it receives. The test checks join and leave broadcasts
 * sent through LocalBroadcastManager, the server's reply to one client's ErrorMessage, and
 * delivery by sendMsgToAllClient and by sendMsg2Client to one address key.
 */
package com.android.lib.communicate.server.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.lib.communicate.Hosts;
import com.android.lib.communicate.client.chat.CallbackManager;
import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.message.Compatable;
import com.android.lib.communicate.core.message.transmit.common.ErrorMessage;
import com.android.lib.communicate.core.message.transmit.common.OKMessage;
import com.android.lib.communicate.netty.bytemessage.Bytes2Message;
import com.android.lib.communicate.netty.bytemessage.CommonHandler;
import com.android.lib.communicate.netty.bytemessage.Message2Bytes;
import com.android.lib.communicate.netty.bytemessage.MessageListBytes2Bytes;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EchoServerTest {
    /**
     * Shared by both clients, and shut down after each test along with the server.
     */
    private final NioEventLoopGroup group = new NioEventLoopGroup();
    private EchoServer<ByteMessage> server;

    @After
    public void tearDown() {
        group.shutdownGracefully();
        server.close();
    }

    /** A client built from the library's own handlers; what it receives goes to received. */
    private Channel connect(int port, final List<String> received) throws Exception {
        Bootstrap b = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                CommonHandler<ByteMessage> common = new CommonHandler<>(CallbackManager.class);
                // Only OKMessages reach this callback; their toString output is what the
                // assertions compare.
                common.getCallbackManager().addMessageCallback(new CommonTransmitListener<ByteMessage>() {
                    @Override
                    public ByteMessage onReadData(ByteMessage message, byte[] bytes) {
                        received.add(message.toString());
                        return null;
                    }
                }, (Class) OKMessage.class);
                ch.pipeline().addLast(new Message2Bytes(), new MessageListBytes2Bytes(), new Bytes2Message(), common);
            }
        });
        // Retries the connect every 50 ms, up to 201 tries (about ten seconds), because the server
        // may not be listening yet; the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                return b.connect("127.0.0.1", port).sync().channel();
            } catch (Exception notBoundYet) {
                if (i == 200) {
                    throw notBoundYet;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void servesClientsOnceWifiConnects() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Compatable.initCompatable();
        final List<String> joins = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                joins.add(intent.getBooleanExtra(ServerHandler.EXTRA_ADDED_OR_REMOVE, false) + " " + intent.getStringExtra(ServerHandler.EXTRA_INETADDRESS));
            }
        }, new IntentFilter(ServerHandler.CHANNEL_STATUS));
        Map<CommonTransmitListener, Class> map = new HashMap<>();
        map.put(new CommonTransmitListener<ErrorMessage>() {
            @Override
            public ByteMessage onReadData(ErrorMessage message, byte[] bytes) {
                OKMessage.JsonData data = new OKMessage.JsonData();
                // An error text of "fail" gives an OK reply with isOK false; any other text gives
                // isOK true.
                data.setOK(!"fail".equals(message.getJsonData().getError()));
                return new OKMessage(data);
            }
        }, ErrorMessage.class);
        // Binding port 0 makes the OS pick a free port. The socket is closed so that EchoServer
        // can bind that port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new EchoServer<>(context, port, map);
        Hosts.wifiConnected(context);

        final List<String> toA = new CopyOnWriteArrayList<>(), toB = new CopyOnWriteArrayList<>();
        final Channel a = connect(port, toA);
        Channel b = connect(port, toB);
        // Each client's local address is the key the test expects in the server's join broadcasts,
        // in sendMsg2Client and in getAddressChannelMap.
        final String keyA = a.localAddress().toString(), keyB = b.localAddress().toString();
        Hosts.await("joins", () -> joins.contains("true " + keyA) && joins.contains("true " + keyB));

        ErrorMessage.JsonData error = new ErrorMessage.JsonData();
        error.setError("fail");
        // A's "fail" error must bring back one OK reply with isOK false, and only to A.
        a.writeAndFlush(new ErrorMessage(error));
        Hosts.await("reply", () -> toA.size() == 1);
        assertEquals("OKMessage{mJsonData=JsonData{isOK=false}}", toA.get(0));

        // A ends with its reply plus the broadcast, and B with the broadcast plus the targeted
        // message, so each holds 2.
        server.sendMsgToAllClient(new OKMessage(new OKMessage.JsonData()));
        server.sendMsg2Client(new OKMessage(new OKMessage.JsonData()), keyB);
        Hosts.await("sent", () -> toA.size() == 2 && toB.size() == 2);
        assertEquals("OKMessage{mJsonData=JsonData{isOK=true}}", toB.get(0));

        // Closing A must broadcast its leave, while B stays in the server's address map.
        a.close().sync();
        Hosts.await("leave", () -> joins.contains("false " + keyA));
        assertTrue(server.getAddressChannelMap().containsKey(keyB));
    }
}
