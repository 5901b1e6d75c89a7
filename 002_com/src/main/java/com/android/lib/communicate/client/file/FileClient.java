/*
 * Keeps one Netty client connection to a file server and uses it to send files. A Wi-Fi broadcast
 * receiver starts a retry loop, and the pipeline's ClientFileHandler calls back into
 * mConnectionStateListener, which stops the retries on connect and restarts them on disconnect.
 * isConnect, isWifiConnect and autoConnectService are shared among the receiver, the scheduler
 * thread, the connect listener and Netty's event loop. close() must come last: it unregisters the
 * receiver and shuts the event loop group down, after which the bootstrap cannot connect again.
 */
package com.android.lib.communicate.client.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.android.lib.communicate.core.listener.ConnectionStateListener;
import com.android.lib.communicate.core.message.FileMessage;
import com.android.lib.communicate.core.utils.ThreadPool;
import com.android.lib.communicate.netty.utils.FileControl;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the file server on the host EchoClient found. It retries every 10 seconds while
 * Wi-Fi is connected and no channel is, and sends files only over a connected channel.
 */
public class FileClient {
  private static final String TAG = "FileClient";
  private static final String HOST = "192.168.31.150";
  private static final int PORT = 9199;
  private NioEventLoopGroup mGroup;
  private Bootstrap mBootstrap;
  private ChannelFuture mFuture;
  private Channel mChannel;
  private boolean isConnect;
  private boolean isWifiConnect;
  private boolean isClose; // set by close(): a disconnect then starts no retries
  private Context mContext;
  private ScheduledExecutorService autoConnectService;
  private String sslMode;

  /**
   * The receiver registered here stays registered until close() unregisters it.
   */
  public FileClient(Context context, String sslMode) {
    this.sslMode = sslMode;
    mContext = context;
    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    mContext.registerReceiver(mNetworkBroadcastReceiver, filter);
    init();
  }


  /**
   * The initializer receives mConnectionStateListener, which field initialization has already set
   * by the time the constructor calls this, so every channel reports to that listener.
   * SO_KEEPALIVE turns on TCP keepalive probes for those sockets.
   */
  private void init() {
    mGroup = new NioEventLoopGroup();
    mBootstrap = new Bootstrap();
    mBootstrap
        .group(mGroup)
        .option(ChannelOption.SO_KEEPALIVE, true)
        .channel(NioSocketChannel.class)
        .handler(new ClientFileInitializer(sslMode, mContext, mConnectionStateListener));
  }

  private BroadcastReceiver mNetworkBroadcastReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // 这个监听wifi的打开与关闭，与wifi的连接无关
          if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // Only WIFI_STATE_DISABLING is acted on, and it cancels pending retries. Turning Wi-Fi
            // on starts nothing here, since retries wait for the network-state broadcast below.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (wifiState) {
              case WifiManager.WIFI_STATE_DISABLING:
                if (autoConnectService != null) {
                  autoConnectService.shutdownNow();
                  autoConnectService = null;
                }
                break;
            }
          }

          if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
              NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
              NetworkInfo.State state = networkInfo.getState();
              // Any state other than CONNECTED, such as CONNECTING or DISCONNECTED, clears the
              // flag, which the retry task checks before each attempt.
              isWifiConnect = state == NetworkInfo.State.CONNECTED;
              if (isWifiConnect) {
                // 定时尝试连接
                autoConnect();
              }
            }
          }
        }
      };

  /**
   * Blocks the calling thread with sync() until the attempt completes, and the listener records
   * the channel and sets isConnect on success. A failed connect makes sync() throw, which is
   * logged and swallowed so the next scheduled run tries again.
   */
  private void connect(String host, int port) {
    Log.i(TAG, "connect: ... file server ...");
    try {
      mFuture =
          mBootstrap
              .connect(host, port)
              .addListener(
                  new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture channelFuture) throws Exception {
                      if (channelFuture.isSuccess()) {
                        mChannel = channelFuture.channel();
                        isConnect = true;
                      } else {
                        isConnect = false;
                        Log.w(TAG, "connect file server false");
                      }
                    }
                  })
              .sync();
    } catch (Exception e) {
      Log.e(TAG, "connect file server exception: ", e);
    }
  }

  /**
   * Closes the channel and waits until it has closed, then shuts the event loop group down.
   */
  private void shutdown() {
    // mFuture holds only the most recent connect attempt, so only that channel is closed and
    // waited for.
    if (mFuture != null) {
      try {
        mFuture.channel().close().sync();
      } catch (Exception e) {
        Log.e(TAG, "close: file server", e);
      }
    }
    if (mGroup != null) {
      mGroup.shutdownGracefully();
    }
  }

  public void close() {
    Log.i(TAG, "close: file server");
    // Set first so that the disconnect caused by shutdown() below does not restart the retry loop.
    isClose = true;
    mContext.unregisterReceiver(mNetworkBroadcastReceiver);
    ScheduledExecutorService retries = autoConnectService;
    if (retries != null) {
      retries.shutdownNow();
    }
    shutdown();
  }

  /**
   * Cancels the existing schedule before starting a new one, so a repeated Wi-Fi or disconnect
   * event replaces the loop instead of adding to it. The first run starts at once, and each later
   * run starts 10 seconds after the previous one ends, which includes the time connect() blocks.
   */
  private void autoConnect() {
    Log.i(TAG, "autoConnect: ... file server ...");
    if (autoConnectService != null) {
      autoConnectService.shutdownNow();
      autoConnectService = null;
    }
    autoConnectService = ThreadPool.getThreadPool().getScheduledExecutorService();
    autoConnectService.scheduleWithFixedDelay(
        new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "run: autoConnectService connecting file server...");
            // A run that finds a connection already made shuts the loop down from inside its own
            // task.
            if (isConnect) {
              autoConnectService.shutdownNow();
              autoConnectService = null;
            }

            // isWifiConnect is read here on the scheduler thread, so a Wi-Fi loss reported between
            // runs stops further attempts without cancelling the schedule.
            if (!isConnect && isWifiConnect) {
              // the chat server that EchoClient found, else the fixed address
              connect(mContext.getSharedPreferences("Example_BT_BLE", Context.MODE_PRIVATE).getString("scan_server_host", HOST), PORT);
            }
          }
        },
        0,
        10,
        TimeUnit.SECONDS);
  }

  /**
   * Called from ClientFileHandler on the Netty event loop. onConnected sets isConnect as the
   * connect listener also does, but only the connect listener assigns mChannel.
   */
  private ConnectionStateListener mConnectionStateListener =
      new ConnectionStateListener() {
        @Override
        public void onConnected() {
          isConnect = true;
          // A successful connection stops the retries, if Wi-Fi going off has not already.
          ScheduledExecutorService retries = autoConnectService;
          if (retries != null) {
            retries.shutdownNow();
          }
        }

        @Override
        public void onDisconnected() {
          Log.w(TAG, "onDisconnected: auto connect file server");
          // A dropped channel restarts the retry loop, which connects only while isWifiConnect is
          // true, unless close() dropped it.
          isConnect = false;
          if (!isClose) {
            autoConnect();
          }
        }
      };

  public void sendFile2Server(FileMessage fileMessage) {
    // mChannel keeps the last channel after a disconnect, so isConnect decides whether it is still
    // usable. When either check fails, the file is not sent and nothing is reported.
    boolean isAvailable = mChannel != null && isConnect;
    if (isAvailable) {
      FileControl sendFileControl = new FileControl(mChannel);
      sendFileControl.sendFile(fileMessage.getFilePath());
    }
  }
}
