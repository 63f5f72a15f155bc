/*
 * Prints each LogInterface message to standard output prefixed by the current date, debug ones
 * marked "Dbg:".
 */
package GalveLio;

import java.util.Date;

public class JavaLogger implements LogInterface 
{
	public void log(String s) 
	{
		System.out.println((new Date()).toString() + " " +  s); //$NON-NLS-1$
	}

	public void debuglog(String s) 
	{
		System.out.println((new Date()).toString() + " Dbg: " +  s); //$NON-NLS-1$
	}
}
