package GalveLio;

/**
 * Receives the library's messages: log for normal output, debuglog for detail.
 */
public interface LogInterface 
{
	public void log(String s);

	public void debuglog(String s);
}
