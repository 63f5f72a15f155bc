package GalveLio;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * TLV holds attributes in the order added, each as its type in 2 bytes and its value's length
 * in 4 bytes, both big-endian, then the value.
 */
public class TLV 
{
	final private static int HEADER_SIZE = 6;

	private LogInterface mLogger = null;
	private byte[] mBuffer = new byte[0];

	public static class NonBasicTLV
	{
		public short mType;
		public byte[] mValueBytes;
	}

	public void setLogger(LogInterface logger)
	{
		mLogger = logger;
	}

	public void log(String s)
	{
		if(null != mLogger)
		{
			mLogger.log(s);
		}
	}

	public byte[] GetTlv()
	{
		return mBuffer;
	}

	public void SetTlv(byte[] buffer)
	{
		mBuffer = buffer;
	}

	public void SetTlv(byte[] buffer, long totalSize)
	{
		mBuffer = Arrays.copyOf(buffer, (int)totalSize);
	}

	/**
	 * Returns the value of the first attribute of the given type, or null when there is none or
	 * when an attribute runs past the end of the buffer.
	 */
	public byte[] GetInfoByType(short type)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(mBuffer);
		while(byteBuffer.remaining() >= HEADER_SIZE)
		{
			short attributeType = byteBuffer.getShort();
			int length = byteBuffer.getInt();
			if((length < 0) || (length > byteBuffer.remaining()))
			{
				log("TLV attribute of type " + attributeType + " runs past the end of the buffer");
				return null;
			}

			byte[] value = new byte[length];
			byteBuffer.get(value);
			if(type == attributeType)
			{
				return value;
			}
		}

		return null;
	}

	/**
	 * The attribute is encoded at once, so changing it afterwards leaves the buffer as it is.
	 */
	public void AddAttribute(NonBasicTLV attribute)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(mBuffer.length + HEADER_SIZE + attribute.mValueBytes.length);
		byteBuffer.put(mBuffer);
		byteBuffer.putShort(attribute.mType);
		byteBuffer.putInt(attribute.mValueBytes.length);
		byteBuffer.put(attribute.mValueBytes);
		mBuffer = byteBuffer.array();
	}
}
