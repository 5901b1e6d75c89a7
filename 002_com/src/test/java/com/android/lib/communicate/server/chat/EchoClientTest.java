package com.android.lib.communicate.server.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.lib.communicate.Hosts;
import com.android.lib.communicate.client.chat.EchoClient;
import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.listener.OnMessageReceivedListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.message.Compatable;
import com.android.lib.communicate.core.message.transmit.common.ErrorMessage;
import com.android.lib.communicate.core.message.transmit.common.HeartbeatMessage;
import com.android.lib.communicate.core.message.transmit.common.OKMessage;
import com.android.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.android.netty.server.ByteMessageListener;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import net.vidageek.mirror.dsl.Mirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/** The peer is the library's own ChatServerChannelInitializer (package-private, hence this package). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EchoClientTest {

    /**
     * Builds a callback that logs the message's simple class name followed by the first extra
     * byte, if there is one, and returns reply as the answer. For example, a heartbeat whose extra
     * begins with 1 logs "HeartbeatMessage1", and an OKMessage with no extra logs "OKMessage".
     */
    private static <T extends ByteMessage> CommonTransmitListener<T> record(final List<String> into, final ByteMessage reply) {
        return new CommonTransmitListener<T>() {
            @Override
            public ByteMessage onReadData(T message, byte[] bytes) {
                into.add(message.getClass().getSimpleName() + (bytes.length > 0 ? bytes[0] : ""));
                return reply;
            }
        };
    }

    @Test
    public void findsTheServerByScanningAndTalksToIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Compatable.initCompatable();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // Copy-on-write lists, because Netty threads add entries while the test thread polls them.
        final List<String> atPeer = new CopyOnWriteArrayList<>(), atClient = new CopyOnWriteArrayList<>();
        Map<CommonTransmitListener, Class> peerMap = new HashMap<>();
        // Each record call makes a new listener object, so the two entries have distinct keys.
        // Heartbeats and ErrorMessages both get an OK reply.
        peerMap.put(record(atPeer, new OKMessage(new OKMessage.JsonData())), HeartbeatMessage.class);
        peerMap.put(record(atPeer, new OKMessage(new OKMessage.JsonData())), ErrorMessage.class);
        NioEventLoopGroup peerGroup = peer(context, peerMap);

        Map<CommonTransmitListener<ByteMessage>, Class<ByteMessage>> map = new HashMap<>();
        // The raw Class cast satisfies the map's Class<ByteMessage> value type.
        map.put(record(atClient, null), (Class) OKMessage.class);
        EchoClient<ByteMessage> client = new EchoClient<>(context, map);
        final List<Short> relayed = new CopyOnWriteArrayList<>();
        final ByteReceiveHandler app = new ByteReceiveHandler();
        app.setOnMessageReceivedListener(new OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(short type, String json, byte[] extra, ChannelHandlerContext ctx) {
                relayed.add(type);
            }
        });
        // Raw bytes the client hands to this listener are decoded by app, so the test can check
        // which type codes came back from the peer.
        client.setByteMessageListener(new ByteMessageListener.Stub() {
            @Override
            public void onReadBytes(byte[] bytes) {
                app.analyze(bytes, null);
            }
        });
        // Sends the Wi-Fi enabled and connected broadcasts and runs the main looper; the waits
        // below then expect the client to have found the peer.
        Hosts.wifiConnected(context);
        final SharedPreferences found = context.getSharedPreferences("Example_BT_BLE", Context.MODE_PRIVATE);
        Hosts.await("heartbeat, reply and saved host", () -> atPeer.contains("HeartbeatMessage1")
                && atClient.contains("OKMessage") && "127.0.0.1".equals(found.getString("scan_server_host", null)));
        relayBothWays(client, atPeer, relayed);

        // Stopping the peer must make the client broadcast the disconnected action, which shows up
        // among the application's sent intents.
        peerGroup.shutdownGracefully().sync();
        Hosts.await("disconnect broadcast", () -> {
            for (Intent sent : shadowOf(context).getBroadcastIntents()) {
                if ("com.telvavo.lib.communicate.client.chat.disconnected".equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        atPeer.clear();
        // Starts a new peer on the same port and waits for the client to reconnect without help
        // and resume heartbeats.
        peerGroup = peer(context, peerMap);
        Hosts.await("heartbeat after the reconnect", () -> atPeer.contains("HeartbeatMessage1"));
        relayBothWays(client, atPeer, relayed);
        client.close();
        // Private fields are read through Mirror: isConnect must turn false, and
        // autoConnectService must be absent or shut down, so no retry runs after close.
        Hosts.await("closed", () -> !(Boolean) new Mirror().on(client).get().field("isConnect"));
        ScheduledExecutorService retries = (ScheduledExecutorService) new Mirror().on(client).get().field("autoConnectService");
        assertTrue("no reconnect after close()", retries == null || retries.isShutdown());
        peerGroup.shutdownGracefully().sync();
    }

    /**
     * Binds on the fixed port 9198 and waits for the bind; EchoClient is given no port, and the
     * test expects it to reach this one.
     */
    private static NioEventLoopGroup peer(Context context, Map<CommonTransmitListener, Class> peerMap) throws Exception {
        NioEventLoopGroup peerGroup = new NioEventLoopGroup();
        new ServerBootstrap().group(peerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChatServerChannelInitializer<>(context, peerMap)).bind("127.0.0.1", 9198).sync();
        return peerGroup;
    }

    /** An app's message reaches the peer, and the peer's reply reaches the app's listener. */
    private static void relayBothWays(EchoClient<ByteMessage> client, List<String> atPeer, List<Short> relayed) throws Exception {
        relayed.clear();
        ErrorMessage fromApp = new ErrorMessage(new ErrorMessage.JsonData());
        // The app's ErrorMessage is cut into plain packets flagged -1, and each packet is sent
        // through the client as raw bytes.
        for (byte[] packet : fromApp.subpackage(fromApp.combineBytes())) {
            client.sendMessage(packet);
        }
        // Passes once the peer has logged "ErrorMessage" (no extra) and the peer's OK reply has
        // been decoded to OKMessage.TYPE on the app side.
        Hosts.await("relay both ways", () -> atPeer.contains("ErrorMessage") && relayed.contains(OKMessage.TYPE));
    }
}
