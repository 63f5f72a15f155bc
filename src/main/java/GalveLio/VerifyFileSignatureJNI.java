package GalveLio;

/**
 * Declaration only: the body of IsValid is in the native jniverify library that
 * VerifyFileSignatureJava.loadLib unpacks on Windows and Mac. That library is not part of this
 * source, and Linux never calls it.
 */
public class VerifyFileSignatureJNI 
{
	public native boolean IsValid(String strPath, String strCommonName, long killdate);
}
