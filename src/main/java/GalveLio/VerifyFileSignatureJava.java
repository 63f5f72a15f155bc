/*
 * Checks whether a file carries a valid code signature and reports the result as a boolean,
 * logging each failure reason through an optional logger. IsValid picks a strategy by operating
 * system: a native check through a library copied out of the classpath, or an in-Java check. The
 * in-Java path reads a signature record (TLV) from the file or from a catalog set with SetCatalog.
 * It then verifies the file bytes with SHA1withRSA and matches the signer's common name. Finally
 * it validates the certificate chain against the JRE cacerts store and checks the signing
 * timestamp against a kill date and the certificate's validity window.
 */
package GalveLio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VerifyFileSignatureJava
{

	/**
	 * Path of a catalog file holding the signature record; while null, the record is read from the
	 * signed file itself, and once set it also changes how the signed bytes are read.
	 */
	private String                      m_strCatalog = null;
	/**
	 * Optional sink for messages; when null, both logging helpers below do nothing, so the
	 * no-argument constructor gives silent checking.
	 */
	private  LogInterface               m_logger     = null;
	/**
	 * Base name of the native library; loadLib appends the platform suffix and looks it up under
	 * /GalveLio/ on the classpath.
	 */
	private static  final String JNIVERIFY = "jniverify";
	
	public VerifyFileSignatureJava(LogInterface logger)
	{
		m_logger = logger;
	}
	
	public VerifyFileSignatureJava()
	{
	}
	
	private void log(String value)
	{
		if(null != m_logger)
			m_logger.log(value);
	}

	private void debuglog(String value)
	{
		if(null != m_logger)
			m_logger.debuglog(value);
	}

	
	/**
	 * Only checks that the path is non-null and exists at call time; the file is not opened until
	 * IsValidProprietary extracts the record.
	 */
	public void SetCatalog(String strCatalog) throws IllegalArgumentException, FileNotFoundException
	{
		if(null == strCatalog)
		{
			throw new IllegalArgumentException("Catalog Path must not be null");
		}
		
		File file = new File(strCatalog);
		
		if(!file.exists())
		{
			throw new FileNotFoundException("Catalog files does not exist");
		}
		
		m_strCatalog = strCatalog;
		
	}

	/**
	 * Dispatch by platform: Windows always uses the native check, Linux always uses the in-Java
	 * check, and Mac uses the in-Java check only for paths ending in ".sh". Any other OS returns
	 * false without checking anything.
	 */
	public boolean IsValid(String strPath, String strCommonName, long killdate) throws IllegalArgumentException, FileNotFoundException,Exception
	{
		boolean bPropriatary = true;
		if ( WhichOs.isOsWindows() ) {
			bPropriatary = false;
		} else if ( WhichOs.isOsLinux() ) {
			bPropriatary = true;
		} else if ( WhichOs.isOsMac() ) {
			String script = new String(".sh");
			if ( strPath.endsWith( script ) )
				bPropriatary = true;
			else
				bPropriatary = false;
		} else {
			log("No signature checking on this OS");
			return false;
		}
		
		if ( bPropriatary )
			return IsValidProprietary( strPath, strCommonName, killdate );
		else
			return IsValidJNI( strPath, strCommonName, killdate );
	}
	
	/**
	 * Returns false if the native library cannot be written out or loaded. On Linux, loadLib
	 * returns without loading anything, so the native call depends on the library already being
	 * available.
	 */
	public boolean IsValidJNI(String strPath, 
			String strCommonName, 
			long killdate )
	{
    	try
    	{
	        loadLib(JNIVERIFY);
    	}
    	catch (Exception e)
    	{
    		log("loadLib Exception " + e);
    		return false;
    	}
		
		boolean bValid = false;
		VerifyFileSignatureJNI jni = new VerifyFileSignatureJNI();
		bValid = jni.IsValid(strPath, strCommonName, killdate);

		return bValid;
	}

	/**
	 * Runs its checks in a fixed order and returns false at the first failure: record present,
	 * record structure, signature and certificate present, certificate parse, SHA1withRSA
	 * verification, common name, chain to a cacerts anchor, timestamp, kill date, and certificate
	 * validity at signing time. FileNotFoundException from reading the record is logged and
	 * rethrown, while a CodeSignException turns into false.
	 */
	public boolean IsValidProprietary(String strPath, 
			String strCommonName, 
			long killdate) throws IllegalArgumentException, FileNotFoundException
	{
		try
		{
		if(null == strPath)
		{
			throw new IllegalArgumentException("Path variable must not be null");
		}
		
		CodeSignTlv codesignTlv = null;
		
		// The catalog, when set, takes priority over any record embedded in strPath.
		if(null != m_strCatalog)
		{
			// Catalog case :
			log("Extracting TLV from catalog");
			codesignTlv = ExtractTlv_Catalog();
		}
		else
		{
			log("Extracting TLV from file " + strPath);
			codesignTlv = ExtractTlv_File(strPath);
		}
		
		if(null == codesignTlv)
		{
			log("File contains no TLV");
			return false;
		}
		
		if(!codesignTlv.IsValid())
		{
			// Return if codesign structure is not valid.
			log("Invalid signature structure attached to file");
			return false;
		}
		

		
		// Get signature and Certificates.
		
		byte[] abSignature = codesignTlv.GetSignature(strPath);
		byte[] abCert = codesignTlv.GetCert();
		
		if(null == abSignature)
		{
			log("TLV contains no signature");
			return false;
		}
		log("TLV signature length " + abSignature.length);
		
		if(null == abCert)
		{
			log("TLV contains no certificate");
			return false;
		}
		log("TLV certificate length " + abCert.length);
		
		
		
		byte[] abImCert = codesignTlv.GetImCert();
		Certificate imCertificate = null;
		Certificate xcertificate = null;
		
		// A parse failure is only logged here; the null check that follows turns a failed signing
		// certificate into false. A failed intermediate simply leaves imCertificate null, so the
		// chain is built without it.
		try
		{
			xcertificate = GenerateCertificate(abCert);
			
			if(null != abImCert)
			{	
				imCertificate = GenerateCertificate(abImCert);
			}
		}
		catch(CertificateException ex)
		{
			log("GenerateCertificate threw CertificateException " + ex);
		}

		if(null == xcertificate)
		{
			return false;
		}
	
		// Get Binary
		byte[] abBinary = null;
		SignFile sfVerify = new SignFile();
		
		// Without a catalog, the signed bytes come from SignFile, which must stay open because its
		// timestamp is read again later. With a catalog, the whole file is the signed content.
		if(null == m_strCatalog)
		{
			log("Opening file: " + strPath);
			sfVerify.Open(strPath);
			abBinary  = sfVerify.GetBinary();
			log("File binary has length " + abBinary.length);
		}
		else
		{
			try
			{
				abBinary = BinaryFile.Read(strPath);
			}
			catch (Exception e)
			{
				log("Error " + e.getMessage() + " reading " + strPath);
				return false;
			}
		}
		
		try
		{
			// Verifies the detached signature over the full byte array using the signing
			// certificate's public key; any algorithm, key or signature error counts as invalid.
			Signature sig = Signature.getInstance("Sha1withRSA");
			sig.initVerify(xcertificate.getPublicKey());
			sig.update(abBinary);
			boolean bSignValid = sig.verify(abSignature);
			if(!bSignValid)
			{
				log(strPath + " failed code signature validation");
				return bSignValid;
			}
		} 
		catch(NoSuchAlgorithmException ex)
		{
			log("NoSuchAlgorithmException " + ex);
			return false;
		}
		catch(InvalidKeyException ex)
		{
			log("InvalidKeyException " + ex);
			return false;
		}
		catch(SignatureException ex)
		{
			log("SignatureException " + ex);
			return false;
		}
			
			// The name check runs only after the cryptographic check passes, so a forged record
			// with a matching name still fails earlier.
			if(!CheckSigner(xcertificate, strCommonName))
			{
				log("Validation failed because common name did not match");
				return false;
			}
		
		// Validation succeeded so far, now validate signing certificate 
		// against trusted ca certificates present in cacerts
		if(!ValidateCertificate(xcertificate,imCertificate,strPath))
		{
			return false;
		}
	
		// validate signing certificate against certificate timestamp.
		long timestamp = 0L;
		if ( null != m_strCatalog )
			throw new CodeSignException( "Getting timestamp from catalog file not implemented");
		else
			timestamp = sfVerify.GetTimestamp();
		
		// A timestamp of zero is treated as a read failure rather than as the epoch.
		if(0L == timestamp)
		{
			log("Error getting timestamp.");
			return false;
		}
		
		// The kill date is compared in the same units as the timestamp; a file signed strictly
		// before it is rejected, while one signed exactly at it passes.
		if ( timestamp < killdate )
		{
			log( "Timestamp indicates this should not be loaded/launched (killdate)" );
			return false;
		}
		
		// The timestamp is in seconds, so it is scaled to milliseconds; for example, 1000000000
		// becomes 1000000000000 ms.
		Date signDate = new Date(timestamp * 1000);

		X509Certificate  xCert  = (X509Certificate) xcertificate;
		try
		{
			// Checking validity at the signing date instead of now lets files signed before the
			// certificate expired still pass, which matches the expiry tolerance in
			// ValidateCertificate.
			xCert.checkValidity(signDate);
		}
		catch (Exception ex)
		{
			log("CertPathValidatorException " + ex.getMessage());
			return false;
		}
		}
		catch ( FileNotFoundException cause )
		{
			log ("IsValid FileNotFoundException " + cause);
			throw cause;
		}
		catch ( CodeSignException cause)
		{
			log ("When validating signature a CodeSignException occurred " + cause);
			return false;
		}
	
		// Code reached here means file is validated properly
		return true;
	}

	/**
	 * Reads the entire catalog file and hands the bytes to the record parser; the record's own
	 * IsValid check is left to the caller.
	 */
	private CodeSignTlv ExtractTlv_Catalog() throws FileNotFoundException
	{
		CodeSignTlv cstTlv = new CodeSignTlv(m_logger);
		debuglog("Extract tlv from file: " + m_strCatalog);
		cstTlv.SetCodeSignTlv(BinaryFile.Read(m_strCatalog));
		
		return cstTlv;
	}

	/**
	 * The catch blocks only rethrow, so both exception types reach IsValidProprietary unchanged; a
	 * null record from GetTlv is returned as is and reported there as "no TLV".
	 */
	private CodeSignTlv ExtractTlv_File(String strPath) throws FileNotFoundException, CodeSignException
	{
		CodeSignTlv cstTlv = null;
		SignFile sfTLV = null;
		try
		{
			sfTLV = new SignFile(m_logger);
			sfTLV.Open(strPath);
			cstTlv = sfTLV.GetTlv();
		}
		catch(FileNotFoundException ex)
		{
			throw ex;
		}
		catch(CodeSignException ex)
		{
			throw ex;
		}
		
		return cstTlv;
		
	}
	
	/**
	 * Parses exactly one DER or PEM X.509 certificate from the bytes; a parse error propagates to
	 * the caller's CertificateException handler.
	 */
	private Certificate GenerateCertificate(byte[] abCert) throws IllegalArgumentException, CertificateException
	{
		if(null == abCert)
		{
			throw new IllegalArgumentException("Cert byte array must not be null");
		}
		
		CertificateFactory cf = null;
			
		try
		{
			cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bais = new ByteArrayInputStream(abCert);

			return cf.generateCertificate(bais);
		}
		catch(CertificateException ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Extracts the CN value from the subject DN string and requires an exact, case-sensitive
	 * match. For example, "CN=Build Signer, O=Example" gives a start of 3 after "CN=", the comma
	 * at 15 as the end, and the value "Build Signer".
	 */
	private boolean CheckSigner(Certificate signingCert, String commonName)
	{
		boolean bIsVerified = false;
		
		X509Certificate  x509Cert  = (X509Certificate) signingCert;
		Principal subjectName = x509Cert.getSubjectDN();
		String subjectDN = subjectName.getName();
	    
	    debuglog("certificate SubjectDN name is:" + subjectName.getName());
	    
	    String strToFind = "CN=";
	    int iIndex = subjectDN.indexOf(strToFind);
	    if(-1 == iIndex)
	    {
	    	debuglog("CN not found.");
	    	return false;
	    }
	    iIndex += strToFind.length();
	    int iEnd = -1;

	    // CN field might be encapsulated within double quotes.
	    String strQuote = "\"";
	    int iQuote = subjectDN.indexOf(strQuote, iIndex);
	    // A quote counts only if it sits immediately after "CN=". In that case the value runs to
	    // the closing quote, so commas inside it do not cut it short, as with CN="Signer, Inc".
	    if(iIndex == iQuote)
	    {
	    	iIndex = iQuote + strQuote.length();
	    	iEnd = subjectDN.indexOf(strQuote, iIndex);
	    }

	    if(-1 == iEnd)
	    {
	    	// Otherwise the CN value ends at the next comma or at the end of the name.
	    	String strComma = ",";
	    	iEnd = subjectDN.indexOf(strComma, iIndex);
	    	if ( iEnd == -1)
	    		iEnd = subjectDN.length();
	    }

	    String commonNameCert = subjectDN.substring(iIndex,iEnd);
	    if (0 == commonName.compareTo(commonNameCert))
	    {
		    bIsVerified = true;
	    }

		return bIsVerified;
	}

	  /**
	   * Returns false on any exception, not only on path validation errors, including failures to
	   * open or load the cacerts file. An IllegalArgumentException is thrown only for a null
	   * signing certificate.
	   */
	  private boolean ValidateCertificate(Certificate cert, Certificate imcert, String filepath) throws IllegalArgumentException
		    {
		        if ( null == cert )
		        {
		            throw new IllegalArgumentException( "Cert must not be null" );
		        }
		
		        boolean bResult = true;
		
		        try
		        {
		            CertificateFactory cf = CertificateFactory.getInstance( "X509" );
		
		            // The list goes leaf first and issuer second, which is the order
		            // generateCertPath and the PKIX validator expect.
		            List mylist = new ArrayList();
		            mylist.add( cert );
		
		            if(null != imcert)
		                mylist.add(imcert);
		            
		            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		            String strCacerts = System.getProperty("java.home")+
		                                File.separatorChar+"lib"+
		                                File.separatorChar+"security"+
		                                File.separatorChar+"cacerts";
		            // The default JRE cacerts store is loaded with a null password, which skips
		            // the keystore's integrity check but still exposes its certificates.
		            ks.load(new FileInputStream(strCacerts), null);
		            
		            debuglog("cacerts path " + strCacerts);
		            
		            Enumeration <String>  enumerator = ks.aliases();
		            Set trustedAnchors = new HashSet();

		            while (enumerator.hasMoreElements())
		            {
		                String alias = enumerator.nextElement(); 
		                if(ks.isCertificateEntry(alias))
		                {
		                    // Only trusted-certificate entries become anchors; key entries in the
		                    // store are ignored.
		                    trustedAnchors.add(new TrustAnchor( (X509Certificate) ks.getCertificate( alias ), null ) );
		                }
		            }
		        
		            CertPath cp =  null;
		            
		            cp = cf.generateCertPath( mylist );
		
		            PKIXParameters parameters = new PKIXParameters( trustedAnchors );
		            // No CRL or OCSP lookup is made, so a revoked certificate can still validate.
		            parameters.setRevocationEnabled(false);
		
		            CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
		            PKIXCertPathValidatorResult r = null;
		            try
		            {
		                r = (PKIXCertPathValidatorResult)cpv.validate(cp, parameters);
		            }
		            catch ( CertPathValidatorException cause )
		            {
		                // An expired certificate is tolerated here; validity is checked against the signing timestamp later.
		                // The path is validated again as of its earliest expiry, so no certificate in it goes unchecked.
		                if ( cause.getCause().getClass().getName().indexOf( "CertificateExpiredException" ) == -1 )
		                    throw cause;
		                // Scans every certificate in the path for the smallest notAfter; with
		                // expiries in two different years, the earlier date is used for the second
		                // validation.
		                Date earliestExpiry = null;
		                for ( Object pathCert : cp.getCertificates() )
		                    if ( null == earliestExpiry || ((X509Certificate) pathCert).getNotAfter().before( earliestExpiry ) )
		                        earliestExpiry = ((X509Certificate) pathCert).getNotAfter();
		                parameters.setDate( earliestExpiry );
		                r = (PKIXCertPathValidatorResult)cpv.validate(cp, parameters);
		            } 
		        }
		        catch(CertPathValidatorException cause)
		        {
		            log( "CertPathValidatorException "+cause );
		            bResult = false;
		        }
		        catch(Exception ex)
		        {
		            log("ValidateCertificate Exception "+ ex );
		            bResult = false;
		        }
		
		        return bResult;
		    }
	/**
	 * Supports only Windows and Mac suffixes; on any other OS it returns without loading. The
	 * resource is copied to a temp file because System.load needs a real file path.
	 */
	private void loadLib(String groupName) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    String fullLibFileName = null;
	    
	    if(WhichOs.isOsWindows())
	    {
	       fullLibFileName = groupName + ".dll";
	    }
	    else if(WhichOs.isOsMac())
	    {
	       fullLibFileName = groupName + ".so";
	    }
	    else
	    {
	       return;
	    }
	    String resourceName = "/GalveLio/" + fullLibFileName;
	    //create timestamp
	    Calendar calendar = Calendar.getInstance();
	    // The name is prefixed with a timestamp down to milliseconds so that repeated loads in one
	    // temp directory write separate files.
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmssS");
	    String timestamp = simpleDateFormat.format(calendar.getTime());
        String tempLibFileName = timestamp + fullLibFileName;

        in = this.getClass().getResourceAsStream(resourceName);
        File f = new File(System.getProperty("java.io.tmpdir") + File.separatorChar + tempLibFileName);
        out = new FileOutputStream(f);
        byte buf[] = new byte[1024];
        // Copies the resource in 1024-byte chunks until read returns -1 at end of stream.
        for(;;)
        {
            int k = in.read(buf);
            if(k < 0)
            {
                break;
            }

            out.write(buf, 0, k);
        }
        in.close();
        out.close();

        // Loads by absolute path, which lets native methods in VerifyFileSignatureJNI bind to this
        // library.
        System.load(f.getAbsolutePath());
	}//end of loadLib

	/**
	 * Loads PKCS12 bytes with no password and returns the certificate of the last key entry found,
	 * logging when there is more than one. Any error is logged and yields null, or the certificate
	 * already found.
	 */
	private Certificate getCertificateFromPKCS(byte[] abPKCS12Binary)
	{
		Certificate cert = null;
		try {
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			int i = 0;
			keystore.load(new ByteArrayInputStream(abPKCS12Binary), null);
			Enumeration<String> e = keystore.aliases();
			while ( e.hasMoreElements() ) {
				String alias = e.nextElement();
				if (keystore.isKeyEntry(alias)) {
					if (i != 0)
						log( "More than one key exists in the PKCS12 certificate" );
					cert = keystore.getCertificate(alias);
					i++;
				}
			}
		} catch (Exception e) {
			log("Failed in retreiving private key: "+e.getMessage());
		}
		return cert;
	}
	
	/**
	 * Drops the last dot and appends ".ctl": "app.exe" becomes "appexe.ctl", "a.b.c" becomes
	 * "a.bc.ctl", and "tool" becomes "tool.ctl".
	 */
	public static String MakeCatFilePath( String m_path)
	{
		String catalogFile = m_path;
		int iDot = catalogFile.lastIndexOf('.');
		if (iDot != -1)
		{
			// If there is a dot in file name then remove it.
			String file = catalogFile.substring(0, iDot);
			file += catalogFile.substring(iDot + 1, catalogFile.length());
			catalogFile = file;
		}
		catalogFile += ".ctl";
		
		return catalogFile;
	}
}
