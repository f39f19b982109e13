/*
 * Carries one gateway message, used both as the parsed JSON request and as the reply. seq and cmd
 * identify the request, code carries an error status (2 for malformed JSON), and serializedData
 * holds the request payload as a JSON string.
 */
package com.gitee.telrolor.gatewayWeb.component.pojo;

import com.gitee.telrolor.stone.commmon.util.JsonUtil;

public class MessageRouter {
	private long seq;
	private String router;
	private String cmd;
	private int code;
	private String serializedData;

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public String getRouter() {
		return router;
	}

	public void setRouter(String router) {
		this.router = router;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getSerializedData() {
		return serializedData;
	}

	public void setSerializedData(String serializedData) {
		this.serializedData = serializedData;
	}

	/**
	 * Prints a sample auth request as JSON, showing the field layout a client sends.
	 */
	public static void main(String[] args) {
		MessageRouter message = new MessageRouter();
		message.setCmd("user@login@auth");
		message.setSerializedData("");
		System.out.println(JsonUtil.toJson(message));
	}
}
