/*
 * Handles the idle events raised by the IdleStateHandler placed before it in the pipeline, logging
 * reader, writer and all-idle states at different levels. It sends nothing and closes nothing.
 */
package com.android.lib.communicate.client.chat;

import android.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

public class HeartBeatClientHandler extends ChannelInboundHandlerAdapter {
    private static final String TAG = "HeartBeatClientHandler";

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Events of other types, and idle events too, stop here because they are not passed on to
        // later handlers.
        if (IdleStateEvent.class.isAssignableFrom(evt.getClass())) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                Log.v(TAG, "userEventTriggered: client read idle");

            } else if (event.state() == IdleState.WRITER_IDLE) {
                Log.i(TAG, "userEventTriggered: cilent write idle");

            } else if (event.state() == IdleState.ALL_IDLE) {
                Log.d(TAG, "userEventTriggered: client read write adle");
            }
        }
    }

}
