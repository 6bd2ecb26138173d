/*
 * On start, looks for the server and, if one answers, sends one two-byte request and prints the
 * first byte of the reply before ending itself; destroying the app calls cancel on the shared
 * connection.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.midlet.MIDlet;

public final class ClientMidlet extends MIDlet
{
	private final ServerConnection serverConnection = new ServerConnection();

	protected void startApp()
	{
		try
		{
			if (serverConnection.findServer())
			{
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				// 1027 is 0x0403, so the request body is the bytes 4, 3.
				request.write(RequestEncoder.toBytes((short) 1027));
				System.out.println("Server answered " + serverConnection.sendRequest(request).read());
			}
			else
			{
				System.out.println("No server answered");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs after an answer, no answer or a caught exception alike, so the app ends after one
		// attempt.
		notifyDestroyed();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		serverConnection.cancel();
	}
}
