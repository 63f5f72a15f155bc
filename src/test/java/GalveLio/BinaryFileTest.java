/*
 * Tests BinaryFile inside a JUnit temporary folder. The first test writes 100 zero bytes with a
 * marker at index 40 and reads them back. It then checks readFromOffsetToEndOfFile at offset 40
 * (60 bytes starting with the marker), at the file length (an empty array) and one past it (null).
 * The second test expects openFile on a missing path to throw FileNotFoundException.
 */
package GalveLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryFileTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writeReadAndReadFromOffset() throws Exception
	{
		byte[] content = new byte[100];
		content[40] = 7;
		String path = new File(folder.getRoot(), "data").getPath();
		BinaryFile.Write(path, content);

		assertArrayEquals(content, BinaryFile.Read(path));
		byte[] tail = BinaryFile.readFromOffsetToEndOfFile(path, 40);
		assertEquals(60, tail.length);
		assertEquals(7, tail[0]);
		assertEquals(0, BinaryFile.readFromOffsetToEndOfFile(path, 100).length);
		assertNull(BinaryFile.readFromOffsetToEndOfFile(path, 101));
	}

	@Test(expected = FileNotFoundException.class)
	public void openFileOfMissingFileThrows() throws Exception
	{
		BinaryFile.openFile(new File(folder.getRoot(), "missing").getPath());
	}
}
