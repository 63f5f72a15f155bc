/*
 * Parses an ELF file header from a byte array into a 32- or 64-bit layout, chosen from the running
 * JVM's os.arch. The constructor reads the 16 identification bytes, then the layout-specific
 * fields in little-endian order. IsElfFile accepts only headers whose class, byte order and
 * machine match that layout: 32-bit x86 or x86-64. The getters expose section-header fields and an
 * end offset; all but IsElfFile need a buffer at least as long as the header.
 */
package GalveLio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf_Ehdr 
{
	private static final int EI_MAG0 = 0;
	private static final int EI_MAG1 = 1;
	private static final int EI_MAG2 = 2;
	private static final int EI_MAG3 = 3;
	private static final int EI_CLASS = 4;
	private static final int EI_DATA = 5;
	private static final int EI_VERSION = 6;
	private static final int EI_OSABI = 7;
	private static final int EI_ABIVERSION = 8;
	private static final int EI_PAD = 9;
	private static final int EI_NIDENT = 16;
	
	private static final byte ELFMAG0 = 0x7f;
	private static final byte ELFMAG1 = 'E';
	private static final byte ELFMAG2 = 'L';
	private static final byte ELFMAG3 = 'F';
	
	private static final int ELFCLASSNONE = 0;
	private static final int ELFCLASS32 = 1;
	private static final int ELFCLASS64 = 2;
	private static final int ELFCLASSNUM = 3;
	
	private static final int ELFDATANONE = 0;
	private static final int ELFDATA2LSB = 1; //little-endian
	private static final int ELFDATA2MSB = 2; //big-endian
	private static final int ELFDATANUM = 3;
	
	private static final int EM_NONE = 0;
	private static final int EM_M32 = 1;
	private static final int EM_SPARC = 2;
	private static final int EM_386 = 3;
	private static final int EM_68K = 4;
	private static final int EM_88K = 5;
	private static final int EM_486 = 6;
	private static final int EM_860 = 7;
	private static final int EM_MIPS = 8;
	private static final int EM_X86_64 = 62;  /* x86-64 */
	
	public static final short SHN_XINDEX = (short) 0xffff;

	private Elf_Ehdr_struct elfStruct;

	public Elf_Ehdr(byte[] bytes)
	{
		// Any os.arch containing "64", such as "amd64", selects the 64-bit layout; every other
		// value selects 32-bit.
		boolean isElf64 = (-1 != System.getProperty("os.arch").indexOf("64"));

		int ehdrSize = isElf64 ? 64 : 52;  //whether 32 or 64-bit, Elf Header is fixed size
		
		// With a short buffer, elfStruct stays null: IsElfFile then returns false, and the getters
		// throw NullPointerException.
		if(ehdrSize > bytes.length)
		{
			//not a valid elf file
			return;
		}
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		// Little-endian is fixed here, and IsElfFile requires EI_DATA to say little-endian, so a
		// big-endian header never passes.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		if(isElf64)
		{
			elfStruct = new Elf64_Ehdr_struct(byteBuffer);
		}
		else
		{
			elfStruct = new Elf32_Ehdr_struct(byteBuffer);
		}
	}
	
	public boolean IsElfFile()
	{
		// A buffer too short for the header leaves elfStruct null, which yields false here instead
		// of an exception.
		return (null != elfStruct) && elfStruct.IsElfFile();
	}
	
	public long GetElfBinaryLength()
	{
		return elfStruct.length();
	}
	
	public long get_e_shoff()
	{
		return elfStruct.e_shoff;
	}
	
	public short get_e_shnum()
	{
		return elfStruct.e_shnum;
	}
	
	public short get_e_shstrndx()
	{
		return elfStruct.e_shstrndx;
	}
	
	private abstract class Elf_Ehdr_struct
	{
		public byte[] e_ident = new byte[EI_NIDENT];		
		public short e_type;
		public short e_machine;
		public int e_version;
		public long e_entry;
		public long e_phoff;
		public long e_shoff;
		public int e_flags;
		public short e_ehsize;
		public short e_phentsize;
		public short e_phnum;
		public short e_shentsize;
		public short e_shnum;
		public short e_shstrndx;
		
		public long length()
		{
			// Gives the offset just past the section header table; for example e_shoff 4096 with
			// 30 entries of 64 bytes gives 4096 + 1920 = 6016.
			return e_shoff + (e_shnum * e_shentsize);
		}
		
		/**
		 * Consumes exactly EI_NIDENT bytes, leaving the buffer at e_type, which is why subclass
		 * constructors call super before reading further fields.
		 */
		Elf_Ehdr_struct(ByteBuffer byteBuffer)
		{
			for(int i = 0; i < EI_NIDENT; i++)
			{
				e_ident[i] = byteBuffer.get();
			}
		}
		
		public abstract boolean IsElfFile();
	}
	
	private class Elf32_Ehdr_struct  extends Elf_Ehdr_struct
	{
		Elf32_Ehdr_struct(ByteBuffer byteBuffer)
		{
			super(byteBuffer);
			e_type = byteBuffer.getShort();
			e_machine = byteBuffer.getShort();
			e_version = byteBuffer.getInt();
			// In the 32-bit layout entry, program-header offset and section-header offset are
			// 4-byte fields; the header totals 16+2+2+4+4+4+4+4+6*2 = 52 bytes.
			e_entry = byteBuffer.getInt();
			e_phoff = byteBuffer.getInt();
			e_shoff = byteBuffer.getInt();
			e_flags = byteBuffer.getInt();
			e_ehsize = byteBuffer.getShort();
			e_phentsize = byteBuffer.getShort();
			e_phnum = byteBuffer.getShort();
			e_shentsize = byteBuffer.getShort();
			e_shnum = byteBuffer.getShort();
			e_shstrndx = byteBuffer.getShort();
		}
		
		public boolean IsElfFile()
		{
			// Requires the magic bytes 0x7f 'E' 'L' 'F', class 32, little-endian data and machine
			// EM_386.
			return (ELFMAG0 == e_ident[EI_MAG0])
				&& (ELFMAG1 == e_ident[EI_MAG1])
				&& (ELFMAG2 == e_ident[EI_MAG2])
				&& (ELFMAG3 == e_ident[EI_MAG3])
				&& (ELFCLASS32 == e_ident[EI_CLASS])
				&& (ELFDATA2LSB == e_ident[EI_DATA])
				&& (EM_386 == e_machine);
		}
	}

	private class Elf64_Ehdr_struct  extends Elf_Ehdr_struct
	{
		Elf64_Ehdr_struct(ByteBuffer byteBuffer)
		{
			super(byteBuffer);
			e_type = byteBuffer.getShort();
			e_machine = byteBuffer.getShort();
			e_version = byteBuffer.getInt();
			// These three fields are 8 bytes here, giving 16+2+2+4+8+8+8+4+6*2 = 64 header bytes.
			e_entry = byteBuffer.getLong();
			e_phoff = byteBuffer.getLong();
			e_shoff = byteBuffer.getLong();
			e_flags = byteBuffer.getInt();
			e_ehsize = byteBuffer.getShort();
			e_phentsize = byteBuffer.getShort();
			e_phnum = byteBuffer.getShort();
			e_shentsize = byteBuffer.getShort();
			e_shnum = byteBuffer.getShort();
			e_shstrndx = byteBuffer.getShort();
		}
		
		public boolean IsElfFile()
		{
			// Same magic check, but requires class 64 and machine EM_X86_64.
			return (ELFMAG0 == e_ident[EI_MAG0])
				&& (ELFMAG1 == e_ident[EI_MAG1])
				&& (ELFMAG2 == e_ident[EI_MAG2])
				&& (ELFMAG3 == e_ident[EI_MAG3])
				&& (ELFCLASS64 == e_ident[EI_CLASS])
				&& (ELFDATA2LSB == e_ident[EI_DATA])
				&& (EM_X86_64 == e_machine);
		}
	}	
}
