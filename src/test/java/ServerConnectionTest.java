/*
 * Checks ServerConnection's server discovery, request round trip, session cookie handling,
 * rejection of a reply without a length, and cancellation, against an in-process HTTP server. The
 * server starts once for the class, and its handler is steered through static fields that are
 * reset before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Runs ServerConnection against a server on 127.0.0.1:4043, which stubs/hosts names server.example
public class ServerConnectionTest
{
	/**
	 * Body of the latest request, which the handler also uses to choose its reply.
	 */
	private static byte[] received;
	private static String cookieReceived;
	/**
	 * Byte the handler sends back for the ping body 4, 3.
	 */
	private static int pingAnswer;
	private static boolean noLength;
	/**
	 * Used only while release is non-null: the handler completes arrived and then blocks until
	 * release completes.
	 */
	private static CompletableFuture<Void> arrived, release;
	private final ServerConnection serverConnection = new ServerConnection();

	@BeforeClass
	public static void startServer() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 4043), 0);
		server.createContext("/facebook", exchange ->
		{
			received = exchange.getRequestBody().readAllBytes();
			cookieReceived = exchange.getRequestHeaders().getFirst("Cookie");
			// The ping {4, 3} gets pingAnswer as a one-byte reply, and any other body is echoed
			// back.
			byte[] reply = Arrays.equals(received, new byte[] {4, 3}) ? new byte[] {(byte) pingAnswer} : received;
			if (release != null)
			{
				arrived.complete(null);
				release.join();
			}
			exchange.getResponseHeaders().set("Set-Cookie", "id=7; Path=/");
			// A length of 0 makes HttpServer send the reply chunked, with no Content-Length
			// header.
			exchange.sendResponseHeaders(200, noLength ? 0 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@Before
	public void reset()
	{
		pingAnswer = 1;
		noLength = false;
		// A null release keeps the handler from blocking in every test but the cancel test.
		release = null;
	}

	private byte[] send(byte[] request) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(request);
		DataInputStream reply = serverConnection.sendRequest(buffer);
		// The buffer is sized by available(), so it holds the whole reply only if the stream
		// already has all of it.
		byte[] bytes = new byte[reply.available()];
		reply.readFully(bytes);
		return bytes;
	}

	@Test
	public void findsOnlyServerThatAnswersThePingWithOne() throws Exception
	{
		assertTrue(serverConnection.findServer());
		assertArrayEquals(new byte[] {4, 3}, received);
		pingAnswer = 2;
		assertFalse(serverConnection.findServer());
	}

	@Test
	public void sendsRequestWithSessionCookieAndReadsReplyWhole() throws Exception
	{
		serverConnection.findServer();
		byte[] request = new byte[3000];
		Arrays.fill(request, (byte) 5);
		assertArrayEquals(request, send(request));
		// The second request must carry the cookie the first reply set, with its Path attribute
		// stripped.
		send(request);
		assertEquals("id=7", cookieReceived);
	}

	@Test(expected = IOException.class)
	public void replyWithoutContentLengthFails() throws Exception
	{
		serverConnection.findServer();
		noLength = true;
		send(new byte[] {9});
	}

	@Test
	public void cancelEndsPendingRequest() throws Exception
	{
		serverConnection.findServer();
		arrived = new CompletableFuture<>();
		release = new CompletableFuture<>();
		// Cancels only once the request is held inside the handler, then lets the handler finish.
		new Thread(() ->
		{
			arrived.join();
			serverConnection.cancel();
			release.complete(null);
		}).start();
		try
		{
			send(new byte[] {9});
			// Reached only if the pending request survived the cancel.
			fail();
		} catch (IOException expected)
		{
			assertTrue(serverConnection.cancelled);
		}
	}
}
