/*
 * Static helpers that read a whole file, a file's tail or successive chunks into byte arrays, and
 * write an array back out. Every method shares one optional logger set through setLogger; until it
 * is set, messages are dropped. Readers let FileNotFoundException reach the caller but log other
 * IOExceptions and return whatever they have so far (null, a partly filled array or -1). openFile
 * and ReadNextChunk work as a pair, with the caller closing the stream.
 */
package GalveLio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * BinaryFile has convenience functions for reading and manipulating binary files
 * as a byte array.
 *
 */
public class BinaryFile 
{
	/**
	 * Shared by every static method of the class; null means log messages are discarded.
	 */
	static private LogInterface mLogger = null;
	/**
	 * A LogInterface object can be set using this accessor.
	 */
	static public void setLogger(LogInterface logger)
	{
		mLogger = logger;
	}
	
	static private void log(String s)
	{
		if(null != mLogger)
		{
			mLogger.log(s);
		}
	}

	static private void debuglog(String s)
	{
		if(null != mLogger)
		{
			mLogger.debuglog(s);
		}
	}
	
	/**
	 * The array is sized from File.length and filled by a single read call; null path gives null.
	 */
	static public byte[] Read(String path)
		   throws FileNotFoundException
	{
		byte[] pResult = null;
		if(null == path)
		{
			return null;
		}

		FileInputStream in = null;
		try 
		{
			File file = new File(path);
			in = new FileInputStream(file);
			pResult = new byte[(int)file.length()]; 
			in.read(pResult);
		} 
		catch (FileNotFoundException e) 
		{
			throw e;
		}
		catch (IOException e) 
		{
			log("IOException " + e.getMessage()); //$NON-NLS-1$
		}
		finally
		{
			// in is still null when the stream constructor threw, so only a stream that was opened
			// gets closed.
			if(null != in)
			{
				try 
				{
					in.close();
				} 
				catch (IOException e) 
				{
					log("IOException " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}

		return pResult;
	}

	/**
	 * Returns the count from one read into pBuffer starting at the file's beginning, and -1 for a
	 * null argument, an empty file or a logged IOException.
	 */
	static public int Read(String path, byte[] pBuffer)
			throws FileNotFoundException
	{
		int nRead = -1;

		if((null == path) || (null == pBuffer))
		{
			return -1;
		}

		FileInputStream in = null;
		try
		{
			File file = new File(path);
			in = new FileInputStream(file);
			nRead = in.read(pBuffer);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			log("IOException " + e); //$NON-NLS-1$
		}
		finally
		{
			if(null != in)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					log("IOException " + e); //$NON-NLS-1$
				}
			}
		}

		return nRead;
	}

	/**
	 * Each call advances the stream, so repeated calls walk through a file opened with openFile;
	 * -1 means a null argument, end of stream or a logged IOException.
	 */
	static public int ReadNextChunk(FileInputStream in, byte[] pBuffer)
	{
		int nRead = -1;

		if((null == in) || (null == pBuffer))
		{
			return nRead;
		}

		try
		{
			nRead = in.read(pBuffer);
		}
		catch (IOException e)
		{
			log("IOException " + e); //$NON-NLS-1$
		}

		return nRead;
	}

	/**
	 * Returns null for a null path, and a missing file throws. The caller must close the stream.
	 */
	static public FileInputStream openFile(String path)
		   throws FileNotFoundException
	{
		if(null == path)
		{
			return null;
		}

		FileInputStream fileInputStream = null;
		try
		{
			File file = new File(path);
			fileInputStream = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			log("IOException " + e.getMessage()); //$NON-NLS-1$
		}

		return fileInputStream;
	}

	/**
	 * Offset past the end gives null and an offset equal to the length gives an empty array; for a
	 * 100-byte file and offset 40 the result holds bytes 40 to 99, 60 in all.
	 */
	static public byte[] readFromOffsetToEndOfFile(String path, int offset)
	{
		byte[] pResult = null;
		if(null == path)
		{
			return null;
		}

		FileInputStream in = null;
		try 
		{
			File file = new File(path);
			if(file.length() < offset)
			{
				return null;
			}
			in = new FileInputStream(file);
			in.skip(offset);	
			pResult = new byte[(int)(file.length() - offset)]; 
			in.read(pResult);
		} 
		catch (IOException e) 
		{
			log("IOException " + e.getMessage()); //$NON-NLS-1$
		}
		finally
		{
			if(null != in)
			{
				try 
				{
					in.close();
				} 
				catch (IOException e) 
				{
					log("IOException " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}

		return pResult;
	}
	
	/**
	 * Write a byte array to the file specified by path.
	 * path and b should not be null.
	 */
	static public void Write(String path, byte[] b) throws Exception
	{
		File file = new File(path);
		FileOutputStream fout = new FileOutputStream(file);
		try
		{
			fout.write(b);
		}
		finally
		{
			// Closing in finally releases the file even when write throws, and the exception still
			// reaches the caller.
			fout.close();
		}
	}
}
