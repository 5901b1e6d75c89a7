/*
 * Keeps a Netty TCP client linked to a server on port 9198 somewhere on the local Wi-Fi subnet,
 * and finds that server by scanning the subnet when its address is unknown. A broadcast receiver
 * starts the work: when Wi-Fi connects, a task retries every 10 seconds, connecting straight to
 * the known host or else starting a scan in which 32 scanners each probe eight addresses with
 * their own Netty client. The first scanner to connect stops the rest and hands its event loop
 * group, bootstrap and channel to the client, which then sends and receives through that pipeline.
 * Connection state events shut the retry task down or restart it. Outgoing data passed in as
 * flagged chunks is gathered, gzipped above 500 bytes and split before sending.
 */
package com.android.lib.communicate.client.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.listener.ConnectionStateListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.message.transmit.common.HeartbeatMessage;
import com.android.lib.communicate.core.message.transmit.common.OKMessage;
import com.android.lib.communicate.core.utils.ByteUtils;
import com.android.lib.communicate.core.utils.ByteZipUtils;
import com.android.lib.communicate.core.utils.ThreadPool;
import com.android.lib.communicate.netty.bytemessage.Bytes2Message;
import com.android.lib.communicate.netty.bytemessage.CommonHandler;
import com.android.lib.communicate.netty.bytemessage.Message2Bytes;
import com.android.lib.communicate.netty.bytemessage.MessageListBytes2Bytes;
import com.android.netty.server.ByteMessageListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EchoClient<T extends ByteMessage> {
    private Context mContext;
    private static final String TAG = "EchoClient";
    /**
     * Bound to the main thread; the winning scanner posts the scan pool shutdown here instead of
     * doing it inside its Netty callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Netty objects of the current connection stay null until a scan succeeds and hands over its
     * own, so connect() does nothing before then.
     */
    private NioEventLoopGroup mGroup;
    private Bootstrap mBootstrap;
    private ChannelFuture mFuture;
    private ClientHandler mClientHandler;
    /**
     * Handler in the current channel's pipeline, replaced by useHandlerOf on each connection;
     * setByteMessageListener and cancelRemoteCallback act on it.
     */
    private CommonHandler<T> mCommonHandler;
    // the app's relay, handed to the CommonHandler of each new connection
    private ByteMessageListener mByteMessageListener;
    private Channel mChannel;
    /**
     * Set true by a successful connect or onConnected, and false by a failed connect or
     * onDisconnected; senders, the retry task and scanners all check it.
     */
    private boolean isConnect;
    /**
     * Mirrors the last Wi-Fi network state broadcast; while it is false the retry task and the
     * scanners do nothing.
     */
    private boolean isWifiConnect;
    private boolean isClose; // set by close(): a disconnect then starts no reconnect
    private ScheduledExecutorService autoConnectService;
    // startScan adds to it while a runnable that found the server iterates it
    private List<ScanRunnable> mScanRunnables = new CopyOnWriteArrayList<>();
    /**
     * Listener-to-message-class pairs, registered into the callback manager of each new
     * connection's CommonHandler.
     */
    private Map<CommonTransmitListener<T>, Class<T>> map;

    /**
     * Idle timeouts in seconds for the IdleStateHandler; the resulting events are only logged by
     * HeartBeatClientHandler.
     */
    private static final int READER_IDLE_TIMESECONDS = 40;
    private static final int WRITER_IDLE_TIMESECONDS = 50;
    private static final int ALL_IDLE_TIMESECONDS = 100;


    private static final String NETTY_SCAN_CONNECTION_ACTION = "com.telvavo.lib.communicate.client.chat.NETTY.SCAN";
    private static final String ACTION_NETTY_DISCONNECTED = "com.telvavo.lib.communicate.client.chat.disconnected";


    /**
     * Static, so every instance shares it; the scanner that finds the server sets it, and
     * stopNetty clears it so the next retry tick scans again.
     */
    private static String HOST;//服务器Ip
    private static final int PORT = 9198;//服务器端口

    public EchoClient(Context context, Map<CommonTransmitListener<T>, Class<T>> map) {
        mContext = context;
        this.map = map;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(NETTY_SCAN_CONNECTION_ACTION);


        // Stays registered until close(); unregistering twice throws, so close() may run only
        // once.
        mContext.registerReceiver(mNetworkBroadcastReceiver, intentFilter);
    }

    /**
     * Dropped silently when there is no connected channel; the pipeline encoders turn the message
     * into bytes.
     */
    public void sendMsgToServer(ByteMessage message) {
        if (mChannel != null && isConnect) {
            mChannel.writeAndFlush(message);
        }
    }

    /**
     * Takes the chunk list built by integrateMessage and is dropped the same way when
     * disconnected.
     */
    public void sendMsgToServer(List<byte[]> message) {
        if (mChannel != null && isConnect) {
            mChannel.writeAndFlush(message);
        }
    }

    /**
     * Shuts down the current connection's event loop group and forgets HOST, so a later retry
     * scans instead of reconnecting.
     */
    public void stopNetty() {
        if (mGroup != null) {
            mGroup.shutdownGracefully();
        }
        HOST = null;
    }

    public void close() {
        Log.i(TAG, "close: ");
        // Set before teardown so that the disconnect it causes starts no reconnect.
        isClose = true;
        mContext.unregisterReceiver(mNetworkBroadcastReceiver);
        stopExecutors();

    }


    private BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NETTY_SCAN_CONNECTION_ACTION.equals(intent.getAction())) {
                startScan();
            }
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra defaults to 0, the value of WIFI_STATE_DISABLING, so it also
                // stops all work.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.d(TAG, "--- WIFI状态：正在关闭WIFI功能 ---");
                        // Tears down scanners, retry task and connection while Wi-Fi is still
                        // going down.
                        stopExecutors();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(TAG, "--- WIFI状态：已关闭WIFI功能 ---");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d(TAG, "--- WIFI状态：已打开WIFI功能 ---");
                        break;
                }
            }

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    // Any state other than CONNECTED, CONNECTING included, counts as having no
                    // Wi-Fi.
                    isWifiConnect = state == NetworkInfo.State.CONNECTED;
                    Log.d(TAG, "wifi connect state: " + isWifiConnect);
                    if (isWifiConnect) {
                        // Each connected broadcast replaces the retry task with a new one.
                        autoConnect();
                    }
                }
            }
        }
    };

    private static final int IP_SIZE = 256;
    private static final int POOL_SIZE = 32;
    private ExecutorService scanConnectionService;
    private boolean isScan;

    private void startScan() {
        if (isScan) {
            Log.d(TAG, "startScan: already scanning");
            return;
        }
        Log.d(TAG, "startScan: begin");
        // Drops any current connection and known host before probing.
        stopNetty();

        //得到本机IP地址的ip头
        WifiManager wifiManager = null;

        // Repeats until the system returns the Wi-Fi manager.
        while (wifiManager == null) {
            wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int ipAddress = wifiInfo.getIpAddress();
        String localAddress = intToIp(ipAddress);
        String route = localAddress.substring(0, localAddress.lastIndexOf(".") + 1);

        // The pool is reused unless it is absent or has been shut down by an earlier success or
        // stop.
        if (scanConnectionService == null || scanConnectionService.isTerminated() || scanConnectionService.isShutdown()) {
            scanConnectionService = Executors.newFixedThreadPool(POOL_SIZE);
        }

        // Scanners left from an earlier round are stopped before the list is refilled.
        for (ScanRunnable scanRunnable : mScanRunnables) {
            scanRunnable.stop();
        }

        mScanRunnables.clear();
        // Cleared again only when all 32 scanners have finished, as counted by mFinishedScans.
        isScan = true;

        for (int i = 0; i < POOL_SIZE; i++) {
            // Each frame is 256 / 32 = 8 hosts: scanner 3 gets 24 to 32 with the end exclusive, so
            // together the scanners cover 0 to 255.
            int frame = IP_SIZE / POOL_SIZE;
            int startHost = i * frame;
            int endHost = (i + 1) * frame;
            ScanRunnable scanRunnable = new ScanRunnable(route, startHost, endHost);
            mScanRunnables.add(scanRunnable);
            scanConnectionService.execute(scanRunnable);
        }

    }

    /**
     * Android int 转 字符串ip
     */
    private String intToIp(int ipInt) {
        // The int holds the first octet in its lowest byte, so 0x0101A8C0 reads as 192.168.1.1.
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }


    /**
     * Replaces any earlier retry task, then runs the check at once and again 10 seconds after each
     * run ends.
     */
    private void autoConnect() {
        Log.i(TAG, "autoConnect: ... ...");
        if (autoConnectService != null) {
            autoConnectService.shutdownNow();
            autoConnectService = null;
        }

        autoConnectService = ThreadPool.getThreadPool().getScheduledExecutorService();

        autoConnectService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: autoConnectService connecting...");
                // Once connected, the task shuts its own scheduler down and the check below skips
                // the work.
                if (isConnect) {
                    autoConnectService.shutdownNow();
                    autoConnectService = null;
                }
                if (!isConnect && isWifiConnect) {
                    Log.d(TAG, "run: current HOST " + HOST);
                    // A known host is connected to directly; otherwise a scan starts, and
                    // startScan returns at once if one is already running.
                    if (!TextUtils.isEmpty(HOST)) {
                        connect(HOST, PORT);
                    } else {
                        startScan();
                    }
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }


    /**
     * Works only after a scan has set mBootstrap; sync blocks the retry thread until the attempt
     * ends, and a failure it rethrows is only logged.
     */
    private void connect(String host, int port) {
        Log.i(TAG, "connect: ... ...");
        try {
            if (mBootstrap != null) {
                mFuture = mBootstrap.connect(host, port).addListener(new ChannelFutureListener() {

                    @Override
                    public void operationComplete(ChannelFuture channelFuture) throws Exception {
                        if (channelFuture.isSuccess()) {
                            // Adopts the new channel's CommonHandler and relay before the
                            // connection counts as up.
                            mChannel = channelFuture.channel();
                            useHandlerOf(mChannel);
                            isConnect = true;
                        } else {
                            Log.w(TAG, "connect false");
                            isConnect = false;
                        }
                    }
                }).sync();
            }
        } catch (Exception e) {
            Log.e(TAG, "connect exception: ", e);
        }
    }


    /**
     * Cancels the retry task, stops every scanner and the scan pool, then drops the connection and
     * HOST through stopNetty.
     */
    private void stopExecutors() {
        if (autoConnectService != null) {
            autoConnectService.shutdownNow();
            autoConnectService = null;
        }

        for (ScanRunnable scanRunnable : mScanRunnables) {
            scanRunnable.stop();
        }
        if (scanConnectionService != null) {
            scanConnectionService.shutdownNow();
            scanConnectionService = null;
        }
        stopNetty();
    }


    /**
     * Attached to the ClientHandler of every scanner connection, so the adopted connection reports
     * through it.
     */
    private ConnectionStateListener mConnectionStateListener = new ConnectionStateListener() {
        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected: netty ConnectionStateListener");
            isConnect = true;

            if (autoConnectService != null) {
                autoConnectService.shutdownNow();
                autoConnectService = null;
            }
            // A heartbeat goes out right after each connection.
            ByteMessage hm = new HeartbeatMessage(new HeartbeatMessage.JsonData());

            sendMsgToServer(hm);
        }

        @Override
        public void onDisconnected() {
            Log.w(TAG, "onDisconnected: auto autoConnect");
            // Tells other components by broadcast before the reconnect starts.
            mContext.sendBroadcast(new Intent(ACTION_NETTY_DISCONNECTED));
            isConnect = false;
            if (!isClose) {
                autoConnect();
            }
        }
    };

    /**
     * Shared by all scanners of a round; the one that brings it to 32 resets it.
     */
    private AtomicInteger mFinishedScans = new AtomicInteger(0);

    /**
     * Probes one range of host addresses with its own Netty group and bootstrap, so a connection
     * it finds can be handed to the client as it is.
     */
    private class ScanRunnable implements Runnable {

        private String scanIP;
        private int scanHost;
        private int endHost;

        /**
         * These shadow the EchoClient fields of the same names; unqualified uses inside this class
         * mean the scanner's own.
         */
        private NioEventLoopGroup mGroup;
        private Bootstrap mBootstrap;
        private ChannelFuture mFuture;
        private ClientHandler mClientHandler;
        private CommonHandler<T> mCommonHandler;

        ScanRunnable(String scanIP, int startHost, int endHost) {
            this.scanIP = scanIP;
            this.scanHost = startHost;
            this.endHost = endHost;
            initScan();
        }

        private void initScan() {
            mGroup = new NioEventLoopGroup();
            mBootstrap = new Bootstrap();
            mBootstrap.group(mGroup).option(ChannelOption.SO_KEEPALIVE, true)
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer() {
                        @Override
                        protected void initChannel(Channel channel) throws Exception {
                            ChannelPipeline pipe = channel.pipeline();

                            // Idle detection and its handler come first, then the encoders for
                            // messages and chunk lists, the decoder, message dispatch and finally
                            // connection state.
                            pipe.addLast(new IdleStateHandler(READER_IDLE_TIMESECONDS, WRITER_IDLE_TIMESECONDS, ALL_IDLE_TIMESECONDS, TimeUnit.SECONDS));
                            pipe.addLast(new HeartBeatClientHandler());
                            pipe.addLast(new Message2Bytes());
                            pipe.addLast(new MessageListBytes2Bytes());
                            pipe.addLast(new Bytes2Message());

                            // A fresh CommonHandler per channel, so the listener map is registered
                            // again for each connection.
                            mCommonHandler = new CommonHandler<>(CallbackManager.class);

                            for (Map.Entry<CommonTransmitListener<T>, Class<T>> entry : map.entrySet()) {
                                mCommonHandler.getCallbackManager().addMessageCallback(entry.getKey(), entry.getValue());
                            }

                            pipe.addLast(mCommonHandler);

                            mClientHandler = new ClientHandler();
                            mClientHandler.onConnectionStateChanged(mConnectionStateListener);
                            pipe.addLast(mClientHandler);
                        }
                    });
        }

        @Override
        public void run() {
            scan();
            // Counted when scan returns, whether the range was probed, cut short, or skipped
            // because a connection already existed.
            int i = mFinishedScans.incrementAndGet();
            Log.i(TAG, "run: increment " + i);
            if (i >= POOL_SIZE) {
                isScan = false;
                mFinishedScans.set(0);
            }
        }

        private void scan() {
            Log.d(TAG, "scan: scanHost " + scanHost);
            // For example, "192.168.1." and scanHost 24 give 192.168.1.24.
            final String ip = scanIP + scanHost;
            if (!isConnect && isWifiConnect) {
                try {
                    // sync rethrows a failed connect, which sends control into the catch below to
                    // try the next address.
                    mFuture = mBootstrap.connect(ip, PORT).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture channelFuture) throws Exception {
                            if (channelFuture.isSuccess()) {
                                HOST = ip;
                                Log.d(TAG, "startScan: try this server " + ip);

                                // Removes itself first, so the loop stops only the other scanners;
                                // their scanHost of Integer.MAX_VALUE makes their catch return
                                // instead of probing on.
                                mScanRunnables.remove(ScanRunnable.this);
                                for (ScanRunnable scanRunnable : mScanRunnables) {
                                    scanRunnable.scanHost = Integer.MAX_VALUE;
                                    scanRunnable.stop();
                                }

                                mScanRunnables.clear();

                                // hand the connected scanner's netty objects over to the client
                                EchoClient.this.mGroup = ScanRunnable.this.mGroup;
                                EchoClient.this.mBootstrap = ScanRunnable.this.mBootstrap;
                                EchoClient.this.mFuture = ScanRunnable.this.mFuture;
                                EchoClient.this.mClientHandler = ScanRunnable.this.mClientHandler;

                                mChannel = channelFuture.channel();
                                useHandlerOf(mChannel);
                                isConnect = true;

                                // Saved to preferences; inside this class HOST is read only from
                                // the static field.
                                SharedPreferences sp = mContext.getSharedPreferences("Example_BT_BLE", Context.MODE_PRIVATE);
                                if (!TextUtils.isEmpty(HOST)) {
                                    sp.edit().putString("scan_server_host", HOST).apply();
                                }

                                // Running on the main thread, shutdownNow interrupts scan threads
                                // that are still blocked in sync.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (scanConnectionService != null) {
                                            scanConnectionService.shutdownNow();
                                            scanConnectionService = null;
                                        }
                                    }
                                });

                            } else {
                                Log.d(TAG, "startScan: this is not server " + ip);
                            }
                        }
                    }).sync();
                } catch (Exception e) {
                    Log.e(TAG, "startScan: ", e);
                    // sync() rethrows a failed probe: the next address is probed here, on the scan
                    // thread, so run() ends only when this scanner's range is done
                    if (scanHost > IP_SIZE - 1 || scanHost < 0) {
                        // Reached after another scanner set scanHost to Integer.MAX_VALUE, which
                        // ends the recursion.
                        return;
                    }

                    // Scanner 3 probes 24, then 25, and so on up to 31; when 31 fails it stops its
                    // own group.
                    if (scanHost < endHost - 1) {
                        scanHost++;
                        scan();
                    } else {
                        stop();
                    }
                }

            }
        }

        /**
         * Closes the scanner's last channel and waits for it, then shuts down its group; a close
         * error is only logged.
         */
        private void stop() {
            Log.d(TAG, "stop: ");

            if (mFuture != null) {
                try {
                    mFuture.channel().close().sync();
                } catch (Exception e) {
                    Log.e(TAG, "stop: ", e);
                }
            }

            if (mGroup != null) {
                mGroup.shutdownGracefully();
            }
        }
    }

    /**
     * Stored so each later connection gets it through useHandlerOf, and applied at once if a
     * connection exists.
     */
    public void setByteMessageListener(ByteMessageListener byteMessageListener) {
        mByteMessageListener = byteMessageListener;
        if (mCommonHandler != null) {
            mCommonHandler.setByteMessageListener(byteMessageListener);
        }
    }

    public void cancelRemoteCallback() {
        mByteMessageListener = null;
        if (mCommonHandler != null) {
            mCommonHandler.cancelRemoteCallback();
        }
    }

    // each connection has its own CommonHandler: use the current one and hand it the relay
    private void useHandlerOf(Channel channel) {
        // Looked up by class, so the pipeline is expected to hold one CommonHandler.
        mCommonHandler = channel.pipeline().get(CommonHandler.class);
        if (mByteMessageListener != null) {
            mCommonHandler.setByteMessageListener(mByteMessageListener);
        }
    }

    /**
     * Rebuilds a message sent in chunks whose first byte is a flag: -1 starts a new buffer, 1 ends
     * the message and sends it, and any other value appends; the flag byte never becomes data.
     */
    private class SendMessageRunnable {
        private byte[] buffer = new byte[0];

        void cache(byte[] message) {
            // Each chunk needs at least one byte; an empty array throws here.
            if (message[0] == -1) {
                buffer = new byte[0];
                buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(message, 1, message.length));
            } else if (message[0] == 1) {
                buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(message, 1, message.length));
                // Chunks {-1,a,b}, {0,c} and {1,d} send abcd and leave the buffer empty.
                sendMsgToServer(integrateMessage(buffer));
                buffer = new byte[0];
            } else {
                buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(message, 1, message.length));
            }
        }
    }

    private SendMessageRunnable mSendMessageRunnable = new SendMessageRunnable();

    /**
     * 综合处理，超过指定大小进行拆包压缩
     */
    private List<byte[]> integrateMessage(byte[] combineBytes) {
        // A 501-byte message is gzipped and split with flag -2; 500 bytes or fewer are split
        // unzipped with flag -1.
        if (combineBytes.length > 500) {
            byte[] gzip = ByteZipUtils.gZip(combineBytes);
            return mByteMessage.subpackage(gzip, (byte) -2);
        } else {
            return mByteMessage.subpackage(combineBytes, (byte) -1);
        }
    }

    /**
     * Used here only for its subpackage splitting.
     */
    private ByteMessage mByteMessage = new OKMessage();

    /**
     * Nothing is sent until a chunk flagged 1 arrives.
     */
    public void sendMessage(byte[] message) {
        mSendMessageRunnable.cache(message);
    }
}
