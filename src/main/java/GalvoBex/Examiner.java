package GalvoBex;

import GalveLio.VerifyFileSignatureJava;

// WARNING: do not rename. This class and its native methods are bound by name from native code.

class Examiner
{
	private static long KILLDATE = 1330491600;
	private static final String COMMONNAME = "Cisco Systems, Inc.";

	public native boolean examine(String filename);

	public native String getCachedInstPath();

	public native boolean instUpToDate(String iPath, String pcinstpath);

	public native boolean exec(String file, String args);

	/**
	 * Returns true only if the platform's check passes, and logs the path either way. Windows and
	 * Intel Mac use the native examine, Linux uses the Java verifier, and any other platform
	 * fails.
	 */
	public boolean verifyFile(String fullPath)
	{
		boolean success = false;
		
		if (GalvoBex.OsIsIntelMac || GalvoBex.OsIsWindows)
    	{
    		// native method
    		success = examine(fullPath);
    	}
		else if (GalvoBex.OsIsLinux)
			{
    		try
				{
					GalveLio.VerifyFileSignatureJava verify = new VerifyFileSignatureJava();
					// Any exception here is logged and leaves success false, so the file fails.
					success = verify.IsValid(fullPath, COMMONNAME, KILLDATE);
				}
				catch (Exception e)
				{
					GalvoBex.log("Exception: " + e.getMessage());
					e.printStackTrace();
				}
			}
		else
			{
	    	GalvoBex.log("fail: invalid platform.");
			}

		if (success)
		{
			GalvoBex.log("file signature verification PASS: " + fullPath);
			return true;
		}
        
		// No pass, emit a log message
		GalvoBex.log("file signature verification FAIL: " + fullPath);
    	return false;
	}
}
