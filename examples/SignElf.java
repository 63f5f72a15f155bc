/*
 * Example of the GalveLio library: signs an ELF file as a signer would, then verifies it.
 * Usage: SignElf KEYSTORE.p12 PASSWORD ALIAS IN OUT COMMON_NAME
 */
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import GalveLio.BinaryFile;
import GalveLio.CodeSignTlv;
import GalveLio.JavaLogger;
import GalveLio.TLV;
import GalveLio.VerifyFileSignatureJava;

/**
 * The password is used twice, to open the PKCS12 store and to unlock the key entry under the
 * alias, so both must share it.
 */
public class SignElf {
	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(args[0]), password);
		byte[] binary = BinaryFile.Read(args[3]);

		// The signature covers the input bytes exactly as read; the output is those bytes followed
		// by the TLV, so a verifier must split the file at the ELF binary length before checking.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign((PrivateKey) keys.getKey(args[2], password));
		signature.update(binary);

		CodeSignTlv codeSignTlv = new CodeSignTlv(new JavaLogger());
		codeSignTlv.AddCookie();
		codeSignTlv.SetCert(keys.getCertificate(args[2]).getEncoded());
		codeSignTlv.SetSignature(args[4], signature.sign());

		TLV tlv = new TLV();
		tlv.SetTlv(codeSignTlv.GetCodeSignTlv());
		TLV.NonBasicTLV date = new TLV.NonBasicTLV();
		date.mType = 4; // TYPE_DATE: seconds since 1970
		// The time is stored as 8 big-endian bytes, the layout SignFile.Open reads back with
		// getLong.
		date.mValueBytes = ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000).array();
		// AddAttribute appends after the code-sign bytes installed by SetTlv, so the date follows
		// them.
		tlv.AddAttribute(date);

		byte[] tlvBytes = tlv.GetTlv();
		BinaryFile.Write(args[4], ByteBuffer.allocate(binary.length + tlvBytes.length).put(binary).put(tlvBytes).array());
		// Prints whether the written file verifies for the given common name, passing 0 as the
		// killdate.
		System.out.println(new VerifyFileSignatureJava(new JavaLogger()).IsValid(args[4], args[5], 0));
	}
}
