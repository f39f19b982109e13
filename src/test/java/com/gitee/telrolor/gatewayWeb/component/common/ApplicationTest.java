/*
 * Starts the gateway in a daemon thread on a free port with a 2-second idle time-out, then drives
 * it with the JDK WebSocket client. Each test instance gathers text replies in a queue and
 * completes a future when its connection closes or fails. The tests check echoed JSON, the token
 * maps in APPWSChannel, the reply to malformed input, closing on binary frames and on idleness,
 * and the output of MessageRouter.main.
 */
package com.gitee.telrolor.gatewayWeb.component.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.telrolor.gatewayWeb.component.pojo.MessageRouter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Starts the real program once and talks to it over loopback.
class ApplicationTest {
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed so the server can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				// A 2-second time-out keeps the idle test within its 6-second wait and leaves the
				// binary test a window to see a close caused by the frame.
				Application.main(new String[] { "--gatewayweb.constant.port=" + port, "--gatewayweb.constant.time-out=2" });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Daemon, so a server blocked in main does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		// Polls up to 100 times at 100 ms, about 10 s, and does not fail by itself if the server
		// never listens.
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
	private final CompletableFuture<Void> closed = new CompletableFuture<>();

	private WebSocket connect() {
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), new WebSocket.Listener() {
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						replies.add(data.toString());
						// Asks for the next message; without it no further onText calls arrive.
						// Each fragment is queued as its own reply because the last flag is
						// ignored.
						ws.request(1);
						return null;
					}

					public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
						closed.complete(null);
						return null;
					}

					// An error also completes the future, so tests waiting for a close accept
					// either outcome.
					public void onError(WebSocket ws, Throwable error) {
						closed.complete(null);
					}
				}).join();
	}

	/**
	 * Replies are matched by arrival order, not by seq; null comes back after 5 s without one.
	 */
	private String send(WebSocket ws, String text) throws Exception {
		ws.sendText(text, true).join();
		return replies.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * Checks up to 50 times at 100 ms, about 5 s, then asserts the condition.
	 */
	private static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void messagesAreAnsweredAsJson() throws Exception {
		WebSocket ws = connect();
		// serializedData is itself JSON, so its quotes are escaped for both Java and JSON; the
		// reply must match byte for byte, field order included.
		String withData = "{\"seq\":1,\"router\":\"r\",\"cmd\":\"user@info\",\"code\":0,\"serializedData\":\"{\\\"id\\\":7}\"}";
		String empty = "{\"seq\":2,\"router\":\"r\",\"cmd\":\"user@list\",\"code\":0,\"serializedData\":\"\"}";
		assertEquals(withData, send(ws, withData));
		assertEquals(empty, send(ws, empty));
	}

	@Test
	void authRegistersTokenUntilDisconnect() throws Exception {
		WebSocket ws = connect();
		send(ws, "{\"seq\":3,\"cmd\":\"user@login@auth\",\"serializedData\":\"{\\\"token\\\":\\\"t-42\\\"}\"}");
		// After auth, tokenChannels maps the token to a channel id and channelTokens maps it back.
		String channelId = APPWSChannel.tokenChannels.get("t-42");
		assertEquals("t-42", APPWSChannel.channelTokens.get(channelId));
		assertTrue(APPWSChannel.channelsText.containsKey(channelId));
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		waitUntil(() -> !APPWSChannel.tokenChannels.containsKey("t-42") && !APPWSChannel.channelTokens.containsKey(channelId));
		// a second connection with the same token keeps it when the first one goes
		WebSocket first = connect();
		send(first, "{\"seq\":4,\"cmd\":\"user@login@auth\",\"serializedData\":\"{\\\"token\\\":\\\"t-43\\\"}\"}");
		String firstId = APPWSChannel.tokenChannels.get("t-43");
		// The second connection is left open for the rest of the run.
		send(connect(), "{\"seq\":5,\"cmd\":\"user@login@auth\",\"serializedData\":\"{\\\"token\\\":\\\"t-43\\\"}\"}");
		first.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		waitUntil(() -> !APPWSChannel.channelTokens.containsKey(firstId));
		assertTrue(APPWSChannel.tokenChannels.containsKey("t-43"));
	}

	@Test
	void malformedJsonIsAnsweredWithCodeTwo() throws Exception {
		WebSocket ws = connect();
		send(ws, "{\"seq\":9,\"cmd\":\"url/user/get\",\"serializedData\":\"\"}");
		// The expected error reply carries seq 9 and cmd url, the seq of the preceding message and
		// its cmd up to the first slash.
		assertEquals("{\"seq\":9,\"router\":\"gatewayWeb\",\"cmd\":\"url\",\"code\":2}", send(ws, "{not json"));
		assertEquals("{\"seq\":10,\"cmd\":\"ping\",\"code\":0,\"serializedData\":\"\"}",
				send(ws, "{\"seq\":10,\"cmd\":\"ping\",\"serializedData\":\"\"}"));
		assertFalse(closed.isDone());
	}

	@Test
	void binaryFrameClosesConnection() throws Exception {
		WebSocket ws = connect();
		ws.sendBinary(ByteBuffer.wrap(new byte[] { 1 }), true).join();
		closed.get(1, TimeUnit.SECONDS); // before the 2 s idle time-out could close it
	}

	@Test
	void idleConnectionIsClosed() throws Exception {
		connect();
		// Allows the 2 s time-out plus margin for the close to arrive.
		closed.get(6, TimeUnit.SECONDS);
	}

	@Test
	void mainPrintsSampleMessage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes the printed line reach the buffer before it is read.
		System.setOut(new PrintStream(buffer, true));
		try {
			MessageRouter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Trim drops the newline that println adds.
		assertEquals("{\"seq\":0,\"cmd\":\"user@login@auth\",\"code\":0,\"serializedData\":\"\"}", buffer.toString().trim());
	}
}
