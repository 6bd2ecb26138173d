/*
 * Sends binary POST requests over MIDP HTTP connections and returns each complete response as an
 * in-memory DataInputStream. findServer must succeed before sendRequest is called, because
 * findServer sets serverUrl and sendRequest opens that URL for every request. The first
 * sendRequest stores a cookie read from its response by CookieReader, and later requests send it
 * back. The connection and both streams are kept in fields so that cancel can close an exchange
 * that is still running, through the synchronized closeConnections.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerConnection
{
	private static final String serverUrls[] = {"http://server.example/facebook",
	 "http://server.example:4043/facebook"};
	private HttpConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;
	private String serverUrl, cookie;
	/**
	 * Reset to false at the start of each sendRequest and set to true by cancel.
	 */
	public boolean cancelled = false;

	// Pings each known server in turn and remembers the first one that answers with 1
	public final boolean findServer() throws ServerUnavailableException
	{
		for (int i = 0; i < serverUrls.length; i++)
		{
			try
			{
				connection = (HttpConnection)Connector.open(serverUrls[i], Connector.READ_WRITE);
				connection.setRequestProperty("User-Agent", "Facebook Midlet by Sampleware");
				connection.setRequestMethod("POST");
				outputStream = connection.openOutputStream();
				// The ping body is one request code encoded by RequestEncoder. A server is
				// accepted only if the first response byte is 1; any other byte, or end of stream
				// (-1), moves on to the next URL.
				outputStream.write(RequestEncoder.toBytes((short) 1027));
				outputStream.flush();
				inputStream = connection.openInputStream();
				int pingResponse = inputStream.read();
				System.out.println("___pingResponse_____  = " + pingResponse);
				if (pingResponse == 1)
				{
					serverUrl = serverUrls[i];
					System.out.println("_____serverUrl___  = " + serverUrl);
					return true;
				}
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
				System.out.println(serverUrls[i] + " failed to work");
			} catch (NullPointerException npe)
			{
				// A null pointer here ends the whole search with ServerUnavailableException
				// instead of trying the remaining URLs.
				throw new ServerUnavailableException();
			} finally
			{
				System.out.println("_____calling disconnect()___  = ");
				// This runs on every path, including the successful return, so the ping connection
				// is always released.
				closeConnections();
			}
		}

		return false;
	}

	public final DataInputStream sendRequest(ByteArrayOutputStream dataBuffer)
	 throws IOException
	{
		int bytesRead = 0;
		int count;
		ByteArrayInputStream bais;
		connection = (HttpConnection)Connector.open(serverUrl, Connector.READ_WRITE);
		cancelled = false;
		connection.setRequestProperty("User-Agent", "Facebook Midlet by Sampleware");
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/octet-stream");

		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);

		try
		{
			outputStream = connection.openOutputStream();
			outputStream.write(dataBuffer.toByteArray());
			outputStream.flush();

			// Only the first response's cookie is captured, and every later call reuses it.
			if (cookie == null)
			{
				cookie = CookieReader.readCookie(connection);
			}

			String responseLengthStr = connection.getHeaderField("content-length");
			System.out.println("___contentLengthStr_____  = " + responseLengthStr);
			int responseLength;
			try
			{
				// If the header is missing, the value is null and parseInt throws, so it becomes
				// the same IOException.
				responseLength = Integer.parseInt(responseLengthStr);
			} catch (NumberFormatException nfe)
			{
				throw new IOException("Invalid content length");
			}
			if (responseLength < 0)
			{
				throw new IOException("Invalid content length");
			}
			inputStream = connection.openInputStream();
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte chunk[] = new byte[1024];

			// Each read asks for at most the bytes still owed. For example, 2500 bytes arrive as
			// 1024, 1024 and then 452. A read of -1 stops the loop early and triggers the check
			// below.
			while ((bytesRead < responseLength) && ((count = inputStream.read(chunk, 0, Math.min(chunk.length, responseLength - bytesRead))) >= 0))
			{
				received.write(chunk, 0, count);
				bytesRead += count;
			}

			if (bytesRead < responseLength)
			{
				throw new IOException("Could not completely read data");
			}
			bais = new ByteArrayInputStream(received.toByteArray());
		} catch (NullPointerException npe)
		{
			throw new IOException("");
		} finally
		{
			closeConnections();
		}

		// The body is fully buffered, so the returned stream stays readable after the connection
		// is closed.
		return new DataInputStream(bais);
	}

	public final void cancel()
	{
		cancelled = true;
		closeConnections();
	}

	/**
	 * Closes the input stream, then the output stream, then the connection. If any close throws,
	 * the later closes and the null resets are skipped.
	 */
	private synchronized void closeConnections()
	{
		try
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
			if (outputStream != null)
			{
				outputStream.close();
			}
			if (connection != null)
			{
				connection.close();
			}

			inputStream = null;
			outputStream = null;
			connection = null;
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
}
