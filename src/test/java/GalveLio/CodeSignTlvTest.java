/*
 * Checks the code-signing TLV in both directions. Each test builds one with CodeSignTlv or with
 * raw TLV attributes, serializes it, and parses the bytes back through a fresh CodeSignTlv. A TLV
 * written without the cookie parses as not valid. Signatures can be looked up by file type or by a
 * path, and file types are derived from file names.
 */
package GalveLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeSignTlvTest
{
	final private static byte[] CERT = { 1, 2, 3 };
	final private static byte[] IM_CERT = { 4, 5 };
	final private static byte[] SIGNATURE = { 6, 7, 8, 9 };

	/**
	 * Parses buffer with SetCodeSignTlv into a new object, so the assertions see only what the
	 * serialized bytes carry and nothing left over in the writer.
	 */
	private static CodeSignTlv read(byte[] buffer)
	{
		CodeSignTlv codeSignTlv = new CodeSignTlv(null);
		codeSignTlv.SetCodeSignTlv(buffer);
		return codeSignTlv;
	}

	@Test
	public void roundTrip() throws Exception
	{
		CodeSignTlv written = new CodeSignTlv(null);
		written.AddCookie();
		written.SetCert(CERT);
		written.AddImCert(IM_CERT);
		// Written for /opt/vpnui. The assertions below expect it back from GetSignature and under
		// file type 104, while type 0 yields null.
		written.SetSignature("/opt/vpnui", SIGNATURE);

		CodeSignTlv codeSignTlv = read(written.GetCodeSignTlv());
		assertTrue(codeSignTlv.IsValid());
		assertArrayEquals(CERT, codeSignTlv.GetCert());
		assertArrayEquals(IM_CERT, codeSignTlv.GetImCert());
		assertArrayEquals(SIGNATURE, codeSignTlv.GetSignature());
		assertArrayEquals(SIGNATURE, codeSignTlv.GetSignatureForFileType((short)104));
		assertNull(codeSignTlv.GetSignatureForFileType((short)0));
	}

	@Test
	public void withoutCookieIsNotValid()
	{
		CodeSignTlv written = new CodeSignTlv(null);
		written.SetCert(CERT);
		assertFalse(read(written.GetCodeSignTlv()).IsValid());
	}

	@Test
	public void signatureFallsBackToLegacyType()
	{
		// Builds the TLV by hand with only a type-103 attribute, so it has no cookie and nothing
		// under the regular signature type.
		TLV tlv = new TLV();
		TLV.NonBasicTLV attribute = new TLV.NonBasicTLV();
		attribute.mType = 103;
		attribute.mValueBytes = SIGNATURE;
		tlv.AddAttribute(attribute);

		CodeSignTlv codeSignTlv = read(tlv.GetTlv());
		// With no path nothing is found. The path /opt/vpn finds the type-103 attribute, while
		// /opt/vpnagent does not.
		assertNull(codeSignTlv.GetSignature());
		assertArrayEquals(SIGNATURE, codeSignTlv.GetSignature("/opt/vpn"));
		assertNull(codeSignTlv.GetSignature("/opt/vpnagent"));
	}

	@Test
	public void fileTypeFromName()
	{
		CodeSignTlv codeSignTlv = new CodeSignTlv(null);
		// Full paths and bare names, with or without a .sh ending, map to a type. A name that is
		// not recognized gives 0.
		assertEquals(101, codeSignTlv.GetTlvFileTypeFromFile("/opt/bin/vpndownloader.sh"));
		assertEquals(103, codeSignTlv.GetTlvFileTypeFromFile("vpn"));
		assertEquals(110, codeSignTlv.GetTlvFileTypeFromFile("posturesetup.sh"));
		assertEquals(0, codeSignTlv.GetTlvFileTypeFromFile("/opt/bin/unknown"));
	}
}
