// A stand-in for the app's server, which cannot be had here: on 127.0.0.1:4043 it answers the
// ping (04 03) with 1, sends any other request body back, and gives a client with no Cookie a session.
import java.net.InetSocketAddress;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

public final class StandInServer
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 4043), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (Arrays.equals(body, new byte[] {4, 3}))
				body = new byte[] {1};
			if (exchange.getRequestHeaders().getFirst("Cookie") == null)
				exchange.getResponseHeaders().set("Set-Cookie", "session=" + Long.toHexString(System.nanoTime()) + "; Path=/");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
