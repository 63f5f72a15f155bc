package GalveLio;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * SignFile splits a signed file into its ELF binary and the code-sign TLV appended after it.
 */
public class SignFile 
{
	private LogInterface mLogger = null;
	private byte[] mBinary = null;
	private CodeSignTlv mTlv = null;
	private long mTimestamp = 0L;

	public SignFile()
	{
	}

	public SignFile(LogInterface logger)
	{
		mLogger = logger;
	}

	public void Open(String path) throws FileNotFoundException, CodeSignException
	{
		byte[] header = new byte[64];
		BinaryFile.Read(path, header);
		Elf_Ehdr elfHeader = new Elf_Ehdr(header);
		if(!elfHeader.IsElfFile())
		{
			throw new CodeSignException(path + " is not an ELF file");
		}

		int binaryLength = (int)elfHeader.GetElfBinaryLength();
		mBinary = Arrays.copyOf(BinaryFile.Read(path), binaryLength);

		mTlv = null;
		mTimestamp = 0L;
		byte[] tlvBytes = BinaryFile.readFromOffsetToEndOfFile(path, binaryLength);
		if((null == tlvBytes) || (0 == tlvBytes.length))
		{
			return;
		}

		mTlv = new CodeSignTlv(mLogger);
		mTlv.SetCodeSignTlv(tlvBytes);

		TLV tlv = new TLV();
		tlv.setLogger(mLogger);
		tlv.SetTlv(tlvBytes);
		byte[] date = tlv.GetInfoByType(CodeSignTlv.TYPE_DATE);
		if(null != date)
		{
			mTimestamp = ByteBuffer.wrap(date).getLong();
		}
	}

	public byte[] GetBinary()
	{
		return mBinary;
	}

	public CodeSignTlv GetTlv()
	{
		return mTlv;
	}

	/**
	 * @return the signing time in seconds since 1970, 0 when the TLV has no date
	 */
	public long GetTimestamp()
	{
		return mTimestamp;
	}
}
