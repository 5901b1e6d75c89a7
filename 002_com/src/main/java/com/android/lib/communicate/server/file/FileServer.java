/*
 * Runs a Netty TCP server on a fixed port that pushes files to connected clients, with its
 * lifecycle driven by Wi-Fi broadcasts. The constructor registers a receiver. Wi-Fi enabled builds
 * the bootstrap through init. A connected network state starts autoBind, which retries bind every
 * ten seconds on pooled executors until isBind is set. Wi-Fi disabling stops the retry loop and
 * shuts the server down. The send methods take their targets from FileServerHandler's static
 * channel registry and write files as ChunkedFile streams, and close undoes the constructor's
 * registration and tears the server down.
 */
package com.android.lib.communicate.server.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.android.lib.communicate.core.utils.ThreadPool;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.stream.ChunkedFile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileServer {


    private static final String TAG = "FileServer";

    /**
     * Null until init runs on a Wi-Fi enabled broadcast; bind depends on it being set.
     */
    private ServerBootstrap mServer;
    private EventLoopGroup mBossGroup;
    private EventLoopGroup mWorkerGroup;

    /**
     * Result of the last bind; shutdown closes the listening channel it holds.
     */
    private ChannelFuture mFuture;
    private Context mContext;
    private int port;
    private String sslMode;

    /**
     * Refreshed on every network state broadcast; bind tasks check it when they run, so a task
     * queued before a disconnect does nothing.
     */
    private boolean isWifiConnect; //wifi is connected?
    /**
     * Set by bind's listener and cleared by shutdown; the retry loop in autoBind stops once it is
     * true.
     */
    private boolean isBind; // true = has been bind port

    private ScheduledExecutorService autoBindService; //auto bind port loop
    private ExecutorService bindService; // bind port

    /**
     * Because the Wi-Fi state broadcast is sticky, registering delivers the current state at once,
     * so Wi-Fi that is already enabled still triggers init.
     */
    public FileServer(Context context, int port,String TLS_MODE) {
        mContext = context;
        this.port = port;
        this.sslMode = TLS_MODE;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mNetworkBroadcastReceiver, filter);
    }

    /**
     * Creates fresh event loop groups on every call, because shutdown stops the old ones and a
     * stopped group cannot be reused. The boss group accepts connections, and the worker group
     * runs the accepted channels, each set up by ServerFileInitializer.
     */
    private void init() {
        mServer = new ServerBootstrap();
        mBossGroup = new NioEventLoopGroup();
        mWorkerGroup = new NioEventLoopGroup();
        // SO_BACKLOG applies to the listening socket's queue of pending connections, while the
        // childOption settings apply to every accepted client socket.
        mServer.group(mBossGroup, mWorkerGroup).
                channel(NioServerSocketChannel.class).handler(new LoggingHandler(LogLevel.INFO))
                .childHandler(new ServerFileInitializer(sslMode,mContext)).option(ChannelOption.SO_BACKLOG, 1048576)
                .childOption(ChannelOption.SO_KEEPALIVE, true)//保持连接
                .childOption(ChannelOption.TCP_NODELAY, true)//不延迟，消息立即发送
        ;
    }

    private BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // The fallback 0 equals WIFI_STATE_DISABLING, so an intent without the extra takes
                // the shutdown branch.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (state) {
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        init();
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        // The retry loop is stopped before shutdown so it schedules no further
                        // binds against groups that are being stopped.
                        if (autoBindService != null) {
                            autoBindService.shutdownNow();
                            autoBindService = null;
                        }
                        shutdown();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        break;
                }
            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    // Any state other than CONNECTED, such as CONNECTING or DISCONNECTED, clears
                    // the flag.
                    isWifiConnect = state == NetworkInfo.State.CONNECTED;
                    if (isWifiConnect) {
                        // Every CONNECTED broadcast restarts the loop; autoBind shuts down any
                        // previous loop first, so only one loop runs at a time.
                        autoBind();
                    }
                }
            }
        }
    };

    /**
     * Bytes read per chunk by sendFile2Client.
     */
    private static final int DEFAULT_CHUNK_SIZE = 8192;

    /**
     * 自动绑定端口
     */
    private void autoBind() {
        Log.i(TAG, "autoBind: ... file server ...");
        if (autoBindService != null) {
            autoBindService.shutdownNow();
            autoBindService = null;
        }
        autoBindService = ThreadPool.getThreadPool().getScheduledExecutorService();
        autoBindService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: autoBindService binding file server...");
                // Once bound, the loop shuts itself down, but this run still queues one more bind
                // task; that task's isBind check makes it a no-op.
                if (isBind) {
                    autoBindService.shutdownNow();
                    autoBindService = null;
                }
                // A new executor is fetched when none exists yet or the previous one has stopped.
                if (bindService == null || bindService.isShutdown() || bindService.isTerminated()) {
                    bindService = ThreadPool.getThreadPool().getExecutorService();
                }
                bindService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Both flags are checked again when the task runs, because Wi-Fi or bind
                        // state may have changed since it was queued.
                        if (!isBind && isWifiConnect) {
                            bind();
                        }
                    }
                });
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * sync blocks the executor thread until the bind completes. On failure, the listener sets
     * isBind to false and sync rethrows the cause, which the catch logs. For example, if the port
     * is in use, the failure is logged and the loop tries again 10 seconds later.
     */
    private void bind() {
        try {
            mFuture = mServer.bind(port).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        isBind = true;
                        Log.i(TAG, "operationComplete: success file server");
                    } else {
                        Log.i(TAG, "operationComplete: failed file server");
                        isBind = false;
                    }
                }
            }).sync();
            // Reached only after a successful bind, since sync throws on failure.
            Log.d(TAG, "系统端口 file server: " + port);
        } catch (Exception e) {
            Log.e(TAG, "错误消息 file server: ", e);
        }
    }

    /**
     * 关闭当前服务
     */
    public void close() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so close is meant to run once per instance.
        mContext.unregisterReceiver(mNetworkBroadcastReceiver);
        // The field is read into a local so the retry task, which can null it concurrently, cannot
        // cause a null dereference between the check and the call.
        ScheduledExecutorService binds = autoBindService;
        if (binds != null) {
            binds.shutdownNow();
        }
        shutdown();
    }

    /**
     * Waits for the listening channel to close, then starts the groups' shutdownGracefully, which
     * returns without waiting. Clearing isBind lets a later connected broadcast bind again after
     * init has built new groups.
     */
    private void shutdown() {
        if (mFuture != null) {
            try {
                mFuture.channel().close().sync();
            } catch (InterruptedException e) {
                Log.e(TAG, "close: file server", e);
            }
        }
        if (mWorkerGroup != null) {
            mWorkerGroup.shutdownGracefully();
        }
        if (mBossGroup != null) {
            mBossGroup.shutdownGracefully();
        }
        isBind = false;
    }

    /**
     * 发送文件给所有的已连接的客户端
     */
    public void sendFile2AllClient(String fileUrl) {
        // With no clients connected, the file is never opened.
        if (0 < FileServerHandler.getChannels().size()) {
            try {
                // a ChunkedFile is read as it is written, so each client gets its own
                for (Channel channel : FileServerHandler.getChannels()) {
                    RandomAccessFile raf = new RandomAccessFile(fileUrl, "r");
                    ChunkedFile chunkedFile = new ChunkedFile(raf);
                    channel.writeAndFlush(chunkedFile);
                }
            } catch (Exception e) {
                Log.e(TAG, "sendFile2AllClient: ", e);
            }
        }
    }

    /**
     * 发送文件给某个客户端
     *
     * @param fileUrl       文件位置
     * @param clientAddress 发送给那个客户端（需要传客户端的ip地址）
     */
    public void sendFile2Client(String fileUrl, String clientAddress, long offset) {
        // Checks only that some client is connected, not the requested one.
        if (0 < FileServerHandler.clientMap.size()) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fileUrl, "r");
                ChunkedFile chunkedFile = new ChunkedFile(raf, offset, raf.length() - offset, DEFAULT_CHUNK_SIZE);
                FileServerHandler.clientMap.get(clientAddress).writeAndFlush(chunkedFile);
            } catch (Exception e) {
                Log.e(TAG, "sendFile2Client: ", e);
                // e.g. no such client: the file is not handed to a write, so it is closed here
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

}
