/*
 * Runs a Netty TCP server whose binding follows Wi-Fi state. The constructor registers a Wi-Fi
 * broadcast receiver and builds the bootstrap but does not bind. A CONNECTED network-state
 * broadcast starts autoBind, a task that runs every 10 s and submits bind() to a second executor
 * until isBind turns true. close unregisters the receiver, stops the retry task and shuts down
 * both event loop groups. The send methods and getters work on ServerHandler's static channel
 * group and address map, so they reach every connection accepted by any server in the process.
 */
package com.android.lib.communicate.server.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.android.lib.communicate.core.listener.CommonTransmitListener;
import com.android.lib.communicate.core.message.ByteMessage;
import com.android.lib.communicate.core.utils.ThreadPool;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EchoServer<T extends ByteMessage> {
    private static String TAG = "EchoServer";
    private ServerBootstrap mServer;
    private EventLoopGroup mBossGroup;
    private EventLoopGroup mWorkerGroup;
    private int port;
    private Context mContext;
    private ChannelFuture mFuture;
    /**
     * Shared by reference with every ChatServerChannelInitializer this server creates.
     */
    private Map<CommonTransmitListener, Class> map;
    /**
     * Set by the broadcast receiver and read by the bind tasks, which skip binding while it is
     * false.
     */
    private boolean isWifiConnect;
    private ScheduledExecutorService autoBindService;
    private ExecutorService bindService;
    /**
     * Set by the bind listener and cleared by shutdown; while it is true the retry task stops
     * itself.
     */
    private boolean isBind;

    public EchoServer(Context context, int port, Map<CommonTransmitListener, Class> map) {
        this.mContext = context;
        this.port = port;
        this.map = map;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The receiver stays registered until close(), which must be called to unregister it.
        mContext.registerReceiver(mNetworkBroadcastReceiver, intentFilter);

        init();
    }

    private void init() {
        mServer = new ServerBootstrap();
        mBossGroup = new NioEventLoopGroup();
        mWorkerGroup = new NioEventLoopGroup();
        // SO_BACKLOG asks for a queue of 1024 * 1024 = 1,048,576 pending connections.
        mServer.group(mBossGroup, mWorkerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChatServerChannelInitializer<T>(mContext, map))
                //设置队列大小
                .option(ChannelOption.SO_BACKLOG, 1024 * 1024)
                // 两小时内没有数据的通信时,TCP会自动发送一个活动探测数据报文
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.TCP_NODELAY, true);
    }

    private BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi being switched off only stops the retry task (on DISABLING); an already bound
            // server channel stays open.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra defaults to 0, the value of WIFI_STATE_DISABLING, so it is
                // handled like disabling.
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(TAG, "--- WIFI状态：已关闭WIFI功能 ---");
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.d(TAG, "--- WIFI状态：正在关闭WIFI功能 ---");
                        if (autoBindService != null) {
                            autoBindService.shutdownNow();
                            autoBindService = null;
                        }
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d(TAG, "--- WIFI状态：已打开WIFI功能 ---");
                        break;
                    default:
                        break;
                }
            }

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    // Any state other than CONNECTED sets this false, so queued bind tasks do
                    // nothing, but the retry task keeps running.
                    isWifiConnect = state == NetworkInfo.State.CONNECTED;
                    Log.d(TAG, "wifi connect state: " + isWifiConnect);
                    // Each CONNECTED broadcast restarts autoBind from scratch, so repeated
                    // broadcasts do not pile up schedulers.
                    if(isWifiConnect){
                        autoBind();
                    }
                }
            }
        }
    };

    /**
     * The previous scheduler is shut down before a new one is taken from ThreadPool. Example:
     * Wi-Fi connects at t=0 and the first tick submits bind(). If that succeeds, the tick at t=10
     * sees isBind, shuts the scheduler down and submits one more task, whose guard skips the bind.
     */
    private void autoBind() {
        Log.i(TAG, "autoBind: ... ...");
        if (autoBindService != null) {
            autoBindService.shutdownNow();
            autoBindService = null;
        }
        autoBindService = ThreadPool.getThreadPool().getScheduledExecutorService();
        autoBindService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: autoBindService binding...");
                if(isBind){
                    autoBindService.shutdownNow();
                    autoBindService = null;
                }

                // The bind executor is recreated if it was shut down, so the retry task can
                // outlive it.
                if(bindService == null || bindService.isShutdown() || bindService.isTerminated()){
                    bindService = ThreadPool.getThreadPool().getExecutorService();
                }

                bindService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the executor thread, because the state may have changed
                        // since the tick submitted the task.
                        if(!isBind && isWifiConnect) {
                            bind();
                        }
                    }
                });
            }
        },0,10, TimeUnit.SECONDS);
    }

    /**
     * sync() blocks the bindService thread until binding finishes. On failure sync throws; the
     * error is logged below and isBind stays false, so the next tick retries.
     */
    private void bind(){
        try {
            mFuture = mServer.bind(port).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if(channelFuture.isSuccess()){
                        isBind = true;
                        Log.i(TAG, "operationComplete: success");
                    }else{
                        Log.i(TAG, "operationComplete: failed");
                        isBind = false;
                    }

                }
            }).sync();
            // Reached only after a successful bind, because a failed bind throws out of sync().
            Log.d(TAG, "系统端口: "+port);
        } catch (Exception e) {
            Log.e(TAG, "错误消息: ", e);
        }
    }

    public void close() {
        mContext.unregisterReceiver(mNetworkBroadcastReceiver);
        // The field is read once into a local, so the null check and the shutdown act on the same
        // executor.
        ScheduledExecutorService binds = autoBindService;
        if (binds != null) {
            binds.shutdownNow();
        }
        shutdown();
    }

    private void shutdown() {
        if (mWorkerGroup != null)
            mWorkerGroup.shutdownGracefully();
        if (mBossGroup != null)
            mBossGroup.shutdownGracefully();
        // Cleared so a later CONNECTED broadcast would try to bind again.
        isBind = false;
    }

    public void sendMsgToAllClient(ByteMessage msg) {
        // The group is static in ServerHandler, so this reaches clients of every EchoServer in the
        // process; an empty group skips the write.
        if (0 < ServerHandler.channels.size()) {
            ServerHandler.channels.writeAndFlush(msg);
        }
    }

    /**
     * The list is written through the same pipeline as a ByteMessage, and the pipeline's encoders
     * pick by type.
     */
    public void sendMsgToAllClient(List<byte[]> msg) {
        if (0 < ServerHandler.channels.size()) {
            ServerHandler.channels.writeAndFlush(msg);
        }
    }

    /**
     * clientKey is the remote InetSocketAddress.toString() used by ServerHandler, such as
     * "/host:port"; an unknown key sends nothing.
     */
    public void sendMsg2Client(ByteMessage msg, String clientKey) {
        if (0 < ServerHandler.clientMap.size()) {
            Channel channel = ServerHandler.clientMap.get(clientKey);
            if (channel != null)
                channel.writeAndFlush(msg);
        }
    }

    public void sendMsg2Client(List<byte[]> msg, String clientKey) {
        if (0 < ServerHandler.clientMap.size()) {
            Channel channel = ServerHandler.clientMap.get(clientKey);
            if (channel != null)
                channel.writeAndFlush(msg);
        }
    }

    /**
     * Returns the live static group, not a copy.
     */
    public ChannelGroup getChannelGroup() {
        return ServerHandler.channels;
    }

    /**
     * Returns the live concurrent map, so callers see connections come and go.
     */
    public Map<String, Channel> getAddressChannelMap() {
        return ServerHandler.clientMap;
    }
}
