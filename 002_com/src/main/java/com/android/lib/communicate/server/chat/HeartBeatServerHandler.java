/*
 * Logs the idle events fired on a server channel, together with the peer address, at one log level
 * for read idleness, another for write idleness and a third for both. It neither closes the
 * channel nor calls ctx.fireUserEventTriggered, so no user event goes further down the pipeline.
 */
package com.android.lib.communicate.server.chat;

import android.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

public class HeartBeatServerHandler extends ChannelInboundHandlerAdapter {
    private static final String TAG = "HeartBeatServerHandler";

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // isAssignableFrom also accepts subclasses of IdleStateEvent; any other event is ignored.
        if (IdleStateEvent.class.isAssignableFrom(evt.getClass())) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                Log.v(TAG, "userEventTriggered: server read idle " + ctx.channel().remoteAddress());
            } else if (event.state() == IdleState.WRITER_IDLE) {
                Log.i(TAG, "userEventTriggered: server write idle " + ctx.channel().remoteAddress());
            } else if (event.state() == IdleState.ALL_IDLE) {
                Log.d(TAG, "userEventTriggered: server read write idle " + ctx.channel().remoteAddress());
            }
        }
    }

}
