package GalveLio;

import java.io.File;

/**
 * CodeSignTlv parses a certificate or signature buffer into attribute-value (type-length-value) pairs.
 *
 */
public class CodeSignTlv
{
	/**
	 * These type codes are stored in the buffer, so changing a value stops existing data from
	 * being read. Codes from 100 up are per-file signature types looked up by file name.
	 */
	final private static short TYPE_INVALID = 0; 
	final private static short TYPE_COOKIE = 1;
	final private static short TYPE_CERTIFICATE = 2;
	final private static short TYPE_IM_CERTIFICATE = 3; //im cert bytes
	final static short TYPE_DATE = 4;
	final static short TYPE_SIGNATURE = 5;

	//For vpndownloader / vpndownloader.sh
	final private static short TYPE_SIGNATURE_VPNDOWNLOADER_BIN = 100;
	final private static short TYPE_SIGNATURE_VPNDOWNLOADER_SH = 101;

	//For vpnagent
	final private static short TYPE_VPNAGENT = 102;

	final private static short TYPE_SIGNATURE_VPN = 103;

	//For vpnui
	final private static short TYPE_SIGNATURE_VPNUI = 104;
	
	final private static short TYPE_SIGNATURE_VPNDOWNLOADER_BIN_NOGUI = 105;
	
	//For Uninstaller
	final private static short TYPE_SIGNATURE_UNINSTALL = 106;

	//For libvpnipsec.so
	final private static short TYPE_SIGNATURE_IPSEC_LIB = 107;
	
	//For VPNSETUP.SH
	final private static short TYPE_SIGNATURE_VPNSETUP = 108;
	
	//For DARTSETUP.SH
	final private static short TYPE_SIGNATURE_DARTSETUP = 109;
	
	final private static short TYPE_SIGNATURE_POSTURESETUP = 110;
	
	final private static short TYPE_SIGNATURE_INSTALLDMG = 111;
	
	final private static short TYPE_SIGNATURE_NATIVE_ARCHIVE = 112;

	/**
	 * IsValid compares against this value and AddCookie writes it, so both always use the same
	 * constant.
	 */
	final private static String COOKIE = "S!cV!j!dqeayIVDMPT!A!kfkjvddSBJJJ!V!eznRGBF";
	final private static String STR_VPNDOWNLOADER_SH = "vpndownloader.sh";
	final private static String STR_VPNDOWNLOADER_BIN = "vpndownloader";
	final private static String STR_NATIVE_ARCHIVE = "anyconnect_native_component.zip";
	
	final private static String STR_SIGNATURE_VPN="vpn"; //$NON-NLS-1$
	
	//For vpnui
	final private static String STR_SIGNATURE_VPNUI1="vpnui"; //$NON-NLS-1$
	final private static String STR_SIGNATURE_VPNUI2="Cisco AnyConnect VPN Client"; //$NON-NLS-1$
	
	//For Uninstall
	final private static String STR_SIGNATURE_UNINSTALL = "Uninstall AnyConnect"; //$NON-NLS-1$;
	
	final private static String STR_SIGNATURE_IPSEC_LIB = "libvpnipsec.so"; //$NON-NLS-1$;
	//For VPNSETUP.SH
	final private static String STR_SIGNATURE_VPNSETUP = "vpnsetup.sh";
	
	//For DARTSETUP.SH
	final private static String STR_SIGNATURE_DARTSETUP = "dartsetup.sh";
	
	//For POSTURESETUP.SH
	final private static String STR_SIGNATURE_POSTURESETUP = "posturesetup.sh";
	
	//For INSTALL-DMG.SH
	final private static String STR_SIGNATURE_INSTALLDMG = "install-dmg.sh";
	
	//For the native component zip file
	final private static String STR_SIGNATURE_NATIVE_ARCHIVE = "anyconnect_native_component.zip";
	
	private TLV m_Tlv = new TLV();
	
	public CodeSignTlv(LogInterface logger)
	{
		m_Tlv.setLogger(logger);
	}

	public byte[] GetCodeSignTlv()
	{
		return m_Tlv.GetTlv();
	}

	public void SetCodeSignTlv(byte[] buffer)
	{
		m_Tlv.SetTlv(buffer);
	}

	public void SetCodeSignTlv(byte[] buffer, long totalSize)
	{
		m_Tlv.SetTlv(buffer, totalSize);
	}

	/**
	 * @return true if the buffer holds the expected cookie attribute
	 */
	public boolean IsValid()
	{			
		byte[] result = m_Tlv.GetInfoByType(TYPE_COOKIE);

		if(null == result)
		{
			return false;
		}

		// Decoded with the default charset, the same one AddCookie uses to encode the value.
		if(0 != new String(result).compareTo(COOKIE))
		{
			return false;
		}

		return true;
	}

	public byte[] GetCert()
	{
		return m_Tlv.GetInfoByType(TYPE_CERTIFICATE);
	}

	public void SetCert(byte[] certBytes)throws IllegalArgumentException
	{
		if(null == certBytes)
		{
			throw new IllegalArgumentException("CodeSignTlv.SetCert - certBytes must not be null");
		}

		TLV.NonBasicTLV nonBasicTlv = new TLV.NonBasicTLV();
		nonBasicTlv.mType = TYPE_CERTIFICATE;
		nonBasicTlv.mValueBytes = certBytes;
		m_Tlv.AddAttribute(nonBasicTlv);
	}
	
	public byte[] GetImCert()
	{
		return m_Tlv.GetInfoByType(TYPE_IM_CERTIFICATE);
	}

	
	public	void AddImCert(byte[] certBytes) throws IllegalArgumentException
	{
		if(null == certBytes)
		{
			throw new IllegalArgumentException("CodeSignTlv.AddImCert - certBytes must not be null");
		}

		TLV.NonBasicTLV nonBasicTlv = new TLV.NonBasicTLV();
		nonBasicTlv.mType = TYPE_IM_CERTIFICATE;
		nonBasicTlv.mValueBytes = certBytes;
		m_Tlv.AddAttribute(nonBasicTlv);
	}
	
	/**
	 * GetSignature retrieves the signature for the binary of
	 * the given filePath. If no TYPE_SIGNATURE attribute exists,
	 * it falls back to the legacy signature for the file's type.
	 * @param filePath
	 * @return  signature - the signature for the file specified by filePath
	 */
	public byte[] GetSignature(String filePath)
	{

		// The TYPE_SIGNATURE attribute takes precedence. The type mapped from the file name is
		// consulted only when that attribute is absent.
		m_Tlv.log("Getting signature in file " + filePath);
		byte[] signature = GetSignature();
		if (signature == null)
		{
			short fileType = GetTlvFileTypeFromFile(filePath);
			m_Tlv.log("File type is " + fileType);
			signature = m_Tlv.GetInfoByType(fileType);
			if (signature == null)
			{
				m_Tlv.log("Legacy signature not found!");
			}
		}
		
		return signature;
	}
	

	/**
	 * GetSignature returns the attribute of type TYPE_SIGNATURE (5)
	 * @return buffer - the signature of the binary
	 */
	public byte[] GetSignature()
	{

		byte[] buffer = m_Tlv.GetInfoByType(TYPE_SIGNATURE);
		if (buffer == null)
		{
			m_Tlv.log("Signature not found");
		}
		return buffer;
	}

	/**
	 * GetSignatureForFileType retrieves the legacy signature stored
	 * under the given file type.
	 * @return  signature - the signature for the given file type, null for TYPE_INVALID
	 */
	public byte[] GetSignatureForFileType(short fileType)
	{

		byte[] buffer = null;
		
		// TYPE_INVALID is never looked up, so passing 0 always returns null.
		if (fileType != TYPE_INVALID)
		{
			buffer = m_Tlv.GetInfoByType(fileType);
		}
				
		return buffer;
	}

	/**
	 * SetSignature adds the signature as TYPE_SIGNATURE and, if the file
	 * type is known, also in legacy form.
	 *
	 * @param buffer
	 * @throws IllegalArgumentException if filePath or buffer is not provided
	 */
	public void SetSignature(String filePath, byte[] buffer) throws IllegalArgumentException, CodeSignException
	{


		if(null == filePath)
		{
			throw new IllegalArgumentException("filePath must not be null");
		}

		if(null == buffer)
		{
			throw new IllegalArgumentException("Signature buffer must not be null");
		}

		// The signature is always stored under TYPE_SIGNATURE, and stored again under the file's
		// own type when the name is known. Readers that use either lookup then find it.
		TLV.NonBasicTLV nonBasicTlv = new TLV.NonBasicTLV();
		nonBasicTlv.mType = TYPE_SIGNATURE;
		nonBasicTlv.mValueBytes = buffer;
		m_Tlv.AddAttribute(nonBasicTlv);

		short fileType = GetTlvFileTypeFromFile(filePath);
		if (fileType != TYPE_INVALID)
		{
			nonBasicTlv.mType = fileType;
			m_Tlv.AddAttribute(nonBasicTlv);
		}
	}


	public void AddCookie()
	{

		TLV.NonBasicTLV nonBasicTlv = new TLV.NonBasicTLV();
		nonBasicTlv.mType = TYPE_COOKIE;
		nonBasicTlv.mValueBytes = COOKIE.getBytes();
		m_Tlv.AddAttribute(nonBasicTlv);
	}

	/**
	 * GetTlvFileTypeFromFile maps the file name of the given filePath
	 * to its legacy file type.
	 * @param filePath - file path
	 * @return legacy CodeSignTlv file type, TYPE_INVALID if the file name is not known
	 */
	public short GetTlvFileTypeFromFile(String filePath) throws IllegalArgumentException
	{

		// Only the text after the last platform separator is compared. Matching is exact and
		// case-sensitive, and several names share one type. For example, a directory path ending
		// in the separator plus "vpnui" gives TYPE_SIGNATURE_VPNUI.
		short fileType = TYPE_INVALID;
		if(null == filePath)
		{
			throw new IllegalArgumentException("File parameter can not be null");
		}
		else
		{
			String file = filePath;

			//strip off any path info leaving the filename
			if (file.lastIndexOf(File.separatorChar) >= 0)
			{
					file = file.substring(file.lastIndexOf(File.separatorChar) + 1);
			}			

			m_Tlv.log("Finding legacy signature for file " + file);
			//find out raw file name
			if(0 == file.compareTo(STR_VPNDOWNLOADER_SH))
			{
				fileType = TYPE_SIGNATURE_VPNDOWNLOADER_SH;
			}
			else if (0 == file.compareTo(STR_VPNDOWNLOADER_BIN))
			{
				fileType = TYPE_SIGNATURE_VPNDOWNLOADER_BIN;
			}
			else if (0 == file.compareTo(STR_NATIVE_ARCHIVE))
			{
				fileType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_VPN))
			{
				fileType = TYPE_SIGNATURE_VPN;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_VPNUI1))
			{
				fileType = TYPE_SIGNATURE_VPNUI;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_VPNUI2))
			{
				fileType = TYPE_SIGNATURE_VPNUI;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_UNINSTALL))
			{
				fileType = TYPE_SIGNATURE_UNINSTALL;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_IPSEC_LIB))
			{
				fileType = TYPE_SIGNATURE_IPSEC_LIB;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_VPNSETUP))
			{
				fileType = TYPE_SIGNATURE_VPNSETUP;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_DARTSETUP))
			{
				 fileType = TYPE_SIGNATURE_DARTSETUP;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_POSTURESETUP))
			{
				 fileType = TYPE_SIGNATURE_POSTURESETUP;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_INSTALLDMG))
			{
				fileType = TYPE_SIGNATURE_INSTALLDMG;
			}
			else if (0 == file.compareTo(STR_SIGNATURE_NATIVE_ARCHIVE))
			{
				fileType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
			}
			else
			{
				fileType = TYPE_INVALID;
				// An unknown name is logged and returned as TYPE_INVALID, not thrown.
				m_Tlv.log("GetTlvFileTypeFromFile could not find legacy file type");
			}
			
		}
		return	fileType;
	}
}
