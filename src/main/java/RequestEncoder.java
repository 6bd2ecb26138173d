public final class RequestEncoder
{
	// A request value in network byte order, as the server reads it
	public static byte[] toBytes(short value)
	{
		return new byte[] {(byte) (value >> 8), (byte) value};
	}
}
