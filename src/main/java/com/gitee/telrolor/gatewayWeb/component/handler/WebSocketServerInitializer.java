/*
 * Builds the Netty pipeline for each accepted connection of a WebSocket server: HTTP decoding and
 * aggregation, the WebSocket upgrade at a configured path, an idle timer, a heartbeat handler and
 * a frame handler. The constants must be set through the setter before any connection arrives,
 * because initChannel reads the path and the time-out from them.
 */
package com.gitee.telrolor.gatewayWeb.component.handler;

import com.gitee.telrolor.gatewayWeb.component.server.WebSocketConstant;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class WebSocketServerInitializer extends ChannelInitializer<SocketChannel> {
	private WebSocketConstant webSocketConstant;

	public void setWebSocketConstant(WebSocketConstant webSocketConstant) {
		this.webSocketConstant = webSocketConstant;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		pipeline.addLast(new HttpServerCodec());
		// Joins HTTP parts into one full request of at most 65536 bytes, so the upgrade handler
		// sees a complete handshake.
		pipeline.addLast(new HttpObjectAggregator(65536));
		pipeline.addLast(new WebSocketServerProtocolHandler(webSocketConstant.getWebsocketPath()));
		// Reader and writer limits of 0 are off, so only total idleness fires. A non-numeric
		// time-out makes Long.parseLong throw.
		pipeline.addLast(new IdleStateHandler(0, 0, Long.parseLong(webSocketConstant.getTimeOut()), TimeUnit.SECONDS));
		// Sits after IdleStateHandler so it receives the idle events.
		pipeline.addLast(new HeartBeatHandler());
		WebSocketFrameHandler frameHandler = new WebSocketFrameHandler();
		frameHandler.setWebSocketConstant(webSocketConstant);
		pipeline.addLast(frameHandler);
	}
}
