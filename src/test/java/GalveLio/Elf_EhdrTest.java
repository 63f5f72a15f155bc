/*
 * Checks that Elf_Ehdr recognizes TestSigner's ELF64 image and expects its length to be the
 * section header offset plus entry count times entry size. Zeroed or too-short buffers are
 * rejected.
 */
package GalveLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Elf_EhdrTest
{
	@Test
	public void elf64HeaderGivesBinaryLength()
	{
		Elf_Ehdr header = new Elf_Ehdr(TestSigner.elfImage());
		assertTrue(header.IsElfFile());
		assertEquals(64 + 1 * 64, header.GetElfBinaryLength());
	}

	@Test
	public void otherBytesAreNotElf()
	{
		assertFalse(new Elf_Ehdr(new byte[64]).IsElfFile());
		assertFalse("shorter than a header", new Elf_Ehdr(new byte[10]).IsElfFile());
	}
}
