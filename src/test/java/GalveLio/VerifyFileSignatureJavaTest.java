/*
 * Runs VerifyFileSignatureJava against files written to a temporary folder, each an ELF image
 * followed by a TLV built by TestSigner. Every check goes through trusting, so the test CA is the
 * only trusted certificate. The cases cover a good file, single faults that must each fail, a
 * chain whose intermediate has expired, and a signature stored under a legacy file type.
 */
package GalveLio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class VerifyFileSignatureJavaTest
{
	final private static String COMMON_NAME = "Test Signer";
	/**
	 * Created once for the class because building it runs keytool five times.
	 */
	private static TestSigner keys;
	private static File dir;

	@BeforeClass
	public static void makeKeys() throws Exception
	{
		keys = new TestSigner(COMMON_NAME);
		dir = Files.createTempDirectory("signed").toFile();
	}

	private static String write(String name, byte[] content) throws Exception
	{
		String path = new File(dir, name).getPath();
		BinaryFile.Write(path, content);
		return path;
	}

	private static boolean isValid(String path, String commonName, long killdate) throws Exception
	{
		return keys.trusting(() -> new VerifyFileSignatureJava(new JavaLogger()).IsValid(path, commonName, killdate));
	}

	private static long now()
	{
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void signedFileIsValid() throws Exception
	{
		assertTrue(isValid(write("signed", keys.signed(TestSigner.elfImage())), COMMON_NAME, 1330491600));
	}

	@Test
	public void faultsMakeFileInvalid() throws Exception
	{
		byte[] elf = TestSigner.elfImage();
		byte[] signed = TestSigner.sign(elf, keys.signer, "x", true, CodeSignTlv.TYPE_SIGNATURE, now());
		String good = write("good", signed);

		byte[] tampered = signed.clone();
		// Byte 100 lies in the section header table of the 128-byte image, so the signed content
		// changes while the TLV after it stays intact.
		tampered[100] ^= 1;
		assertFalse("tampered", isValid(write("tampered", tampered), COMMON_NAME, 0));
		assertFalse("common name", isValid(good, "Someone Else", 0));
		assertFalse("untrusted CA", isValid(write("untrusted",
			TestSigner.sign(elf, keys.selfSigned, "x", true, CodeSignTlv.TYPE_SIGNATURE, now())), COMMON_NAME, 0));
		// The file is dated now, which is before a killdate 1000 seconds ahead, so it fails. A
		// killdate of 0 does not reject files dated now, as the legacy test shows.
		assertFalse("kill date", isValid(good, COMMON_NAME, now() + 1000));
		assertFalse("no cookie", isValid(write("nocookie",
			TestSigner.sign(elf, keys.signer, "x", false, CodeSignTlv.TYPE_SIGNATURE, now())), COMMON_NAME, 0));
		// The bare image has no TLV after it, and 200 zero bytes are not ELF at all.
		assertFalse("no TLV", isValid(write("notlv", elf), COMMON_NAME, 0));
		assertFalse("not ELF", isValid(write("notelf", new byte[200]), COMMON_NAME, 0));
	}

	@Test
	public void expiredIntermediateStillChecksLeaf() throws Exception
	{
		byte[] elf = TestSigner.elfImage();
		// Dates the signature 100 days back, inside the ten-year window that leaf's validity
		// opened 3651 days ago, even though leaf and inter have since expired.
		long whileValid = now() - 100 * 24 * 3600;
		assertTrue("issued by it", isValid(write("leaf", TestSigner.withImCert(
			TestSigner.sign(elf, keys.leaf, "x", true, CodeSignTlv.TYPE_SIGNATURE, whileValid), keys.leaf)), COMMON_NAME, 0));
		// A signature from the self-signed key, carrying leaf's intermediate, must still fail.
		// Adding the intermediate alone does not make a certificate pass.
		assertFalse("not issued by it", isValid(write("forged", TestSigner.withImCert(
			TestSigner.sign(elf, keys.selfSigned, "x", true, CodeSignTlv.TYPE_SIGNATURE, now()), keys.leaf)), COMMON_NAME, 0));
	}

	@Test
	public void legacySignatureIsFound() throws Exception
	{
		// The signature sits only under type 100, not the regular signature type, and the file is
		// named vpndownloader. The test expects the verifier to find it anyway.
		byte[] signed = TestSigner.sign(TestSigner.elfImage(), keys.signer, "vpndownloader", true, (short)100, now());
		assertTrue(isValid(write("vpndownloader", signed), COMMON_NAME, 0));
	}
}
