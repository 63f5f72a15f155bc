package GalveLio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Makes keys with keytool and signs files as a signer would. The store's "signer" key is issued
 * by its "ca", which trustStore makes the one trusted certificate; "self" is self-signed. "leaf"
 * is issued by "inter", a CA that "ca" issued; both expired yesterday, and leaf's subject has an
 * organization after the common name.
 */
public class TestSigner
{
	final private static char[] PASSWORD = "changeit".toCharArray();

	public final KeyStore.PrivateKeyEntry signer;
	public final KeyStore.PrivateKeyEntry selfSigned;
	public final KeyStore.PrivateKeyEntry leaf;
	private final File javaHome;

	public TestSigner(String commonName) throws Exception
	{
		File dir = Files.createTempDirectory("keys").toFile();
		String store = new File(dir, "keys.p12").getPath();
		String dname = "CN=" + commonName.replace(",", "\\,");
		keytool(store, "-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c");
		keytool(store, "-genkeypair", "-alias", "signer", "-dname", dname, "-signer", "ca");
		keytool(store, "-genkeypair", "-alias", "self", "-dname", dname);
		keytool(store, "-genkeypair", "-alias", "inter", "-dname", "CN=Test Intermediate", "-ext", "bc:c", "-signer", "ca", "-startdate", "-3651d");
		keytool(store, "-genkeypair", "-alias", "leaf", "-dname", dname + ", O=Test\\, Inc.", "-signer", "inter", "-startdate", "-3651d");

		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), PASSWORD);
		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(PASSWORD);
		signer = (KeyStore.PrivateKeyEntry)keys.getEntry("signer", protection);
		selfSigned = (KeyStore.PrivateKeyEntry)keys.getEntry("self", protection);
		leaf = (KeyStore.PrivateKeyEntry)keys.getEntry("leaf", protection);

		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ca", keys.getCertificate("ca"));
		javaHome = new File(dir, "jre");
		new File(javaHome, "lib/security").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(javaHome, "lib/security/cacerts")))
		{
			trust.store(out, PASSWORD);
		}
	}

	private static void keytool(String store, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-keystore", store, "-storepass", new String(PASSWORD), "-keyalg", "RSA", "-validity", "3650"));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** Runs call with java.home pointing at a JRE folder whose cacerts trusts only the test CA. */
	public <T> T trusting(Callable<T> call) throws Exception
	{
		String realJavaHome = System.getProperty("java.home");
		System.setProperty("java.home", javaHome.getPath());
		try
		{
			return call.call();
		}
		finally
		{
			System.setProperty("java.home", realJavaHome);
		}
	}

	/** An ELF64 x86-64 header whose section header table (one 64-byte entry) ends the image. */
	public static byte[] elfImage()
	{
		ByteBuffer image = ByteBuffer.allocate(128).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		image.put(new byte[] { 0x7f, 'E', 'L', 'F', 2, 1, 1 });
		image.putShort(16, (short)2).putShort(18, (short)62).putLong(40, 64L);
		image.putShort(58, (short)64).putShort(60, (short)1);
		return image.array();
	}

	/**
	 * Returns binary followed by its TLV: the cookie when asked, the certificate, the SHA1withRSA
	 * signature (through SetSignature for TYPE_SIGNATURE, else under that type alone) and the date.
	 */
	public static byte[] sign(byte[] binary, KeyStore.PrivateKeyEntry key, String path, boolean cookie,
		short signatureType, long date) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key.getPrivateKey());
		signature.update(binary);

		CodeSignTlv codeSignTlv = new CodeSignTlv(null);
		if(cookie)
		{
			codeSignTlv.AddCookie();
		}
		codeSignTlv.SetCert(key.getCertificate().getEncoded());
		TLV tlv = new TLV();
		if(CodeSignTlv.TYPE_SIGNATURE == signatureType)
		{
			codeSignTlv.SetSignature(path, signature.sign());
			tlv.SetTlv(codeSignTlv.GetCodeSignTlv());
		}
		else
		{
			tlv.SetTlv(codeSignTlv.GetCodeSignTlv());
			add(tlv, signatureType, signature.sign());
		}
		add(tlv, CodeSignTlv.TYPE_DATE, ByteBuffer.allocate(8).putLong(date).array());

		return ByteBuffer.allocate(binary.length + tlv.GetTlv().length).put(binary).put(tlv.GetTlv()).array();
	}

	private static void add(TLV tlv, short type, byte[] value)
	{
		TLV.NonBasicTLV attribute = new TLV.NonBasicTLV();
		attribute.mType = type;
		attribute.mValueBytes = value;
		tlv.AddAttribute(attribute);
	}

	/** Returns signedFile with the intermediate certificate of key's chain added to its TLV. */
	public static byte[] withImCert(byte[] signedFile, KeyStore.PrivateKeyEntry key) throws Exception
	{
		CodeSignTlv codeSignTlv = new CodeSignTlv(null);
		codeSignTlv.AddImCert(key.getCertificateChain()[1].getEncoded());
		byte[] tlv = codeSignTlv.GetCodeSignTlv();
		return ByteBuffer.allocate(signedFile.length + tlv.length).put(signedFile).put(tlv).array();
	}

	/** Returns a copy of binary signed now by the CA-issued key. */
	public byte[] signed(byte[] binary) throws Exception
	{
		return sign(binary, signer, "cstub", true, CodeSignTlv.TYPE_SIGNATURE, System.currentTimeMillis() / 1000);
	}
}
