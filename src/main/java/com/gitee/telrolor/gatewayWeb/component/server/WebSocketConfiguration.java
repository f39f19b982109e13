/*
 * Scans the gateway package and defines the channel initializer bean with the bound properties
 * injected. The server later installs it as its child handler.
 */
package com.gitee.telrolor.gatewayWeb.component.server;

import com.gitee.telrolor.gatewayWeb.component.handler.WebSocketServerInitializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"com.gitee.telrolor.gatewayWeb"})
public class WebSocketConfiguration {
	@Autowired
	private WebSocketConstant webSocketConstant;
	
	@Bean
	@ConditionalOnMissingBean(WebSocketServerInitializer.class)
	public WebSocketServerInitializer webSocketServerInitializer() {
		WebSocketServerInitializer serverInitializer = new WebSocketServerInitializer();
		serverInitializer.setWebSocketConstant(webSocketConstant);
		return serverInitializer;
	}
	
}
