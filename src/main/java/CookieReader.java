import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class CookieReader
{
	// The session cookie that the reply sets, without its attributes; null where it sets none
	public static String readCookie(HttpConnection connection) throws IOException
	{
		String cookie = connection.getHeaderField("Set-Cookie");
		if (cookie == null)
			return null;
		int end = cookie.indexOf(';');
		return end < 0 ? cookie : cookie.substring(0, end);
	}
}
