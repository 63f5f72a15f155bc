package GalveLio;

/**
 * Thrown when a file's code-sign data cannot be read or checked.
 */
public class CodeSignException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public CodeSignException(String message)
	{
		super(message);
	}
}
