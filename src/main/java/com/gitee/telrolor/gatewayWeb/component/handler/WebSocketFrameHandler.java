/*
 * Handles WebSocket frames for each connection. A text frame is parsed as a JSON MessageRouter,
 * and any auth command registers the channel and its token in the shared registries. The parsed
 * message is then echoed back. Errors and unregistration undo that registration, while malformed
 * JSON gets an error reply with code 2 and the channel stays open.
 */
package com.gitee.telrolor.gatewayWeb.component.handler;

import com.gitee.telrolor.gatewayWeb.component.common.APPWSChannel;
import com.gitee.telrolor.gatewayWeb.component.pojo.MessageRouter;
import com.gitee.telrolor.gatewayWeb.component.server.WebSocketConstant;
import com.gitee.telrolor.stone.commmon.util.JsonUtil;
import com.gitee.telrolor.stone.commmon.util.ValueUtils;
import com.google.gson.JsonSyntaxException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebSocketFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
	protected final Logger logger = LogManager.getLogger(WebSocketFrameHandler.class);
	private WebSocketConstant webSocketConstant;
	/**
	 * Holds the seq and cmd of the last request this instance read, so exceptionCaught can address
	 * its error reply.
	 */
	private long seq;
	private String reqCmd;
	
	public WebSocketConstant getWebSocketConstant() {
		return webSocketConstant;
	}

	public void setWebSocketConstant(WebSocketConstant webSocketConstant) {
		this.webSocketConstant = webSocketConstant;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// Every connected channel joins the group, whether or not it later authenticates.
		APPWSChannel.channels.add(ctx.channel());
		super.channelActive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
		if (frame instanceof TextWebSocketFrame) {
			String request = ((TextWebSocketFrame) frame).text();
			// If this throws JsonSyntaxException, exceptionCaught replies with code 2 and keeps
			// the channel open.
			MessageRouter mr = JsonUtil.fromJson(request, MessageRouter.class);
			String clientId = getClientIdString(ctx);
			String remoteAddress = ctx.channel().remoteAddress().toString();
			seq = mr.getSeq();
			// With no serialized data an empty map is used. The only entry read afterwards is
			// token.
			Map<String, Object> dataJson = ValueUtils.isNull(mr.getSerializedData()) ? new HashMap<String, Object>()
					: JsonUtil.json2Map(mr.getSerializedData());
			dataJson.put("cmd", mr.getCmd());
			dataJson.put("seq", seq);
			dataJson.put("clientId", clientId);
			dataJson.put("remoteAddress", remoteAddress);
			reqCmd = mr.getCmd();
			
			// Any command with this prefix collapses to "url", so for example "urlQuery" is
			// recorded as "url" for error replies.
			if (reqCmd.startsWith("url")) {
				reqCmd = "url";
			}
			
			// This matches anywhere in the command. For example "user@login@auth" registers the
			// channel under the token from its data, indexed both by token and by channel id.
			if (reqCmd.contains("auth")) {
				Channel channel = ctx.channel();
				ChannelId channelId = channel.id();
				APPWSChannel.tokenChannels.put(
						ValueUtils.isStringNull(dataJson.get("token")),
						channelId.asLongText());
				APPWSChannel.channelTokens.put(
						channelId.asLongText(), 
						ValueUtils.isStringNull(dataJson.get("token")));
				APPWSChannel.channels.add(channel);
				APPWSChannel.channelsText.put(channelId.asLongText(), channelId);
			}
			// Echoes the parsed message back re-serialized, not the raw request text.
			ctx.writeAndFlush(new TextWebSocketFrame(JsonUtil.toJson(mr)));
		} else {
			String message = "unsupported frame type: " + frame.getClass().getName();
			// The thrown exception reaches exceptionCaught, which unregisters and closes the
			// channel.
			throw new UnsupportedOperationException(message);
		}
	}

	protected String getClientIdString(ChannelHandlerContext ctx) throws IOException {
		// This is the same long id text used as the key in every registry map.
		return ctx.channel().id().asLongText();
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// The reply reuses the seq and cmd of the last request this handler read. Before any
		// request, seq is 0.
		MessageRouter mr = new MessageRouter();
		mr.setSeq(ValueUtils.isLongNull(seq, 0L));
		mr.setRouter(ValueUtils.isStringNull(webSocketConstant.getRouter()));
		mr.setCmd(ValueUtils.isStringNull(reqCmd));

		if (cause instanceof JsonSyntaxException) {
			mr.setCode(2);
			ctx.writeAndFlush(new TextWebSocketFrame(JsonUtil.toJson(mr)));
			return;
		}
		// Cleanup follows the same steps as channelUnregistered, so an error fully unregisters the
		// channel before closing it.
		String token = APPWSChannel.channelTokens.remove(ctx.channel().id().asLongText());
		
		if (StringUtils.isNotBlank(token)) {
			// The two-argument remove deletes the token only while it still points to this
			// channel. A newer channel that authenticated with the same token keeps its entry.
			APPWSChannel.tokenChannels.remove(token, ctx.channel().id().asLongText());
		}
		
		APPWSChannel.channels.remove(ctx.channel());
		APPWSChannel.channelsText.remove(ctx.channel().id().asLongText());
		ctx.close();
		logger.error(ExceptionUtils.getStackTrace(cause));
		cause.printStackTrace();
	}
	
	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		// Runs for every channel, including ones already cleaned up in exceptionCaught. Map
		// removals of missing keys simply return null.
		String token = APPWSChannel.channelTokens.remove(ctx.channel().id().asLongText());
		
		if (StringUtils.isNotBlank(token)) {
			APPWSChannel.tokenChannels.remove(token, ctx.channel().id().asLongText());
		}
		APPWSChannel.channels.remove(ctx.channel());
		APPWSChannel.channelsText.remove(ctx.channel().id().asLongText());
		super.channelUnregistered(ctx);
		String clientId = getClientIdString(ctx);
		Map<String, Object> dataJson = new HashMap<String, Object>();
		dataJson.put("cmd", "ws@quit@destroy");
		dataJson.put("router", getWebSocketConstant().getRouter());
		dataJson.put("seq", -1);
		dataJson.put("token", token);
	}

}
