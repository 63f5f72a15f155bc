/*
 * Each check lowercases os.name and looks for a substring, so "Mac OS X" satisfies isOsMac and
 * "Windows 10" satisfies isOsWindows.
 */
package GalveLio;

/**
 * Tells the platform from the os.name system property.
 */
public class WhichOs 
{
	static public boolean isOsWindows()
	{
		return System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	}

	static public boolean isOsLinux()
	{
		return System.getProperty("os.name").toLowerCase().indexOf("linux") != -1;
	}

	static public boolean isOsMac()
	{
		return System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	}
}
