/*
 * Closes connections that have had neither reads nor writes for the idle period. Reader-only and
 * writer-only idle events are ignored. On a full idle event, the channel's entries are dropped
 * from the shared registries before the channel is closed.
 */
package com.gitee.telrolor.gatewayWeb.component.handler;

import com.gitee.telrolor.gatewayWeb.component.common.APPWSChannel;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeartBeatHandler extends ChannelDuplexHandler {
	protected final Logger logger = LogManager.getLogger(this.getClass());

	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Passes the event down the pipeline before acting on it, so later handlers still see it.
		super.userEventTriggered(ctx, evt);
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent e = (IdleStateEvent) evt;
			if (e.state() == IdleState.READER_IDLE) {

			} else if (e.state() == IdleState.WRITER_IDLE) {

			} else if (e.state() == IdleState.ALL_IDLE) {
				// The lookup uses the long id text as key, and channelsText holds only channels
				// that have authenticated.
				ChannelId client = APPWSChannel.channelsText.remove(ctx.channel().id().asLongText());
				APPWSChannel.channels.remove(client);
				ctx.channel().close();
			}
		}
	}
}
