/*
 * Starts the Netty WebSocket server. It picks NIO event loops on Windows and epoll on any other
 * system, configures a ServerBootstrap with pooled buffers and the injected initializer, and binds
 * to the configured host and port. The start method then blocks until the server channel closes
 * and finally shuts both loop groups down.
 */
package com.gitee.telrolor.gatewayWeb.component.server;

import com.gitee.telrolor.gatewayWeb.component.handler.WebSocketServerInitializer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @ClassName: WebSocketServer 
 * @Description: ws服务器
 *
 */
@Component
public final class WebSocketServer {
	/**
	 * Set only after a successful bind.
	 */
	private Channel channel;

	@Autowired
	private WebSocketConstant webSocketConstant;
	
	@Autowired
	private WebSocketServerInitializer webSocketServerInitializer;

	public void start() throws Exception {
		// Any os.name starting with "win" or "Win" counts as Windows. Everything else is assumed
		// to support epoll.
		String os = System.getProperty("os.name");
		
		EventLoopGroup bossGroup = null;
		EventLoopGroup workerGroup = null;
		if (os.startsWith("win") || os.startsWith("Win")) {
			// Windows 系统
			bossGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 10);
			workerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2);
		} else {
			// linux 系统
			bossGroup = new EpollEventLoopGroup(Runtime.getRuntime().availableProcessors() * 10);
			workerGroup = new EpollEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2);
		}
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup);
			if (os.startsWith("win") || os.startsWith("Win")) {
				b.channel(NioServerSocketChannel.class);
			} else {
				// SO_REUSEPORT is set only on the epoll path, letting several processes bind the
				// same port.
				b.channel(EpollServerSocketChannel.class).option(EpollChannelOption.SO_REUSEPORT, true);
			}
			// These options apply to the listening channel. The childOption settings apply to each
			// accepted connection.
			b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 120000).option(ChannelOption.ALLOCATOR,
					PooledByteBufAllocator.DEFAULT);
			b.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT).childOption(ChannelOption.TCP_NODELAY, true)
					.childOption(ChannelOption.SO_KEEPALIVE, true);
			b.handler(new LoggingHandler(LogLevel.INFO)).childHandler(webSocketServerInitializer);
			// sync rethrows a bind failure, and the finally block still shuts down both loop
			// groups.
			channel = b.bind(webSocketConstant.getInetHost(), webSocketConstant.getPort()).sync().channel();
			// Blocks the caller until the server channel closes.
			channel.closeFuture().sync();
		} finally {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
	
	
}
