/*
 * Boots the Spring context with security and datasource auto-configuration excluded. It also loads
 * any XML files under config on the classpath and pulls in the gateway's WebSocket configuration
 * through EnableGateWayWeb. After that it starts the Netty WebSocket server from the context.
 */
package com.gitee.telrolor.gatewayWeb.component.common;

import com.gitee.telrolor.gatewayWeb.component.server.EnableGateWayWeb;
import com.gitee.telrolor.gatewayWeb.component.server.WebSocketServer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.ImportResource;

@SpringBootApplication
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
@ImportResource(value = { "classpath*:config/*.xml" })
@EnableGateWayWeb
@EnableAutoConfiguration(exclude={SecurityAutoConfiguration.class,DataSourceAutoConfiguration.class,
    DataSourceTransactionManagerAutoConfiguration.class})
public class Application {
	public static void main(String[] args) throws Exception {
		ConfigurableApplicationContext ac = SpringApplication.run(Application.class, args);
		// The server bean is wired with its properties and initializer, so the context must be
		// fully running before start is called.
		WebSocketServer wss = ac.getBean(WebSocketServer.class);
		// Blocks the main thread until the server channel closes, then shuts down the event loops.
		wss.start();
	}
}
