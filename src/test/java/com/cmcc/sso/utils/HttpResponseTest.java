package com.cmcc.sso.utils;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the SDK reads a server's answer, over http and https: every header line, and a body of
 * many-byte characters.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpResponseTest {

	private static final String BODY = "认证成功".repeat(100);

	/** Answers one request on the socket: two headers of the same name before the result code. */
	private static void answerOnce(ServerSocket server) {
		new Thread(() -> {
			try (server; Socket connection = server.accept()) {
				InputStream in = connection.getInputStream();
				StringBuilder head = new StringBuilder();
				while (!head.toString().endsWith("\r\n\r\n")) {
					head.append((char) in.read());
				}
				byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
				OutputStream out = connection.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nSet-Cookie: a=1\r\nSet-Cookie: b=2\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\nresultCode: 103000\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			} catch (Exception e) {
				// the request failed; the test sees it
			}
		}).start();
	}

	private static void assertWholeAnswer(String url) throws Exception {
		CompletableFuture<Object[]> answer = new CompletableFuture<>();
		new HttpRequest(url, null, "", (headers, body) -> answer.complete(new Object[] {headers, body})).send();
		Object[] result = answer.get(20, TimeUnit.SECONDS);
		assertEquals("103000", ((Map) result[0]).get("resultCode"));
		assertEquals(BODY, result[1]);
	}

	@Test
	public void everyHeaderLineAndTheWholeBodyAreRead() throws Exception {
		ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		answerOnce(plain);
		assertWholeAnswer("http://127.0.0.1:" + plain.getLocalPort() + "/sso");

		char[] password = "stand-in".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs/server/server.p12"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		ServerSocket secure = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		answerOnce(secure);
		assertWholeAnswer("https://127.0.0.1:" + secure.getLocalPort() + "/sso");
	}
}
