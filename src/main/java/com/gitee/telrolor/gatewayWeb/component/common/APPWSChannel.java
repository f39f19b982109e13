/*
 * Shared static registries of open WebSocket channels. Channels are added when they connect, and
 * the id and token maps are filled when a channel sends an auth command. The frame and heartbeat
 * handlers remove entries when a channel fails, unregisters or goes idle.
 */
package com.gitee.telrolor.gatewayWeb.component.common;

import io.netty.channel.ChannelId;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.internal.PlatformDependent;

import java.util.concurrent.ConcurrentMap;

@SuppressWarnings("all")
public class APPWSChannel {
	public static final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	/**
	 * Keyed by a channel's long id text. It has entries only for channels that have authenticated.
	 */
	public static final ConcurrentMap<String, ChannelId> channelsText = PlatformDependent.newConcurrentHashMap();
	public static final ConcurrentMap<String, String> channelTokens = PlatformDependent.newConcurrentHashMap();
	/**
	 * The reverse of channelTokens, mapping a token to the channel id text that last authenticated
	 * with it.
	 */
	public static final ConcurrentMap<String, String> tokenChannels = PlatformDependent.newConcurrentHashMap();
}
