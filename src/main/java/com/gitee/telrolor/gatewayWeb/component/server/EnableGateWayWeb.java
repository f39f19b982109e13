package com.gitee.telrolor.gatewayWeb.component.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

//提供注解启用
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Import({WebSocketConfiguration.class})
public @interface EnableGateWayWeb {
	
}
