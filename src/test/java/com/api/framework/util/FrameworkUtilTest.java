/*
 * Checks framework helpers. SortableVector sorts through a ComparableAttribute object and carries
 * it into copies. ByteArrayIOSwapped reads and writes little-endian values. FileUtility handles
 * names, folders and listings, and the JPEG filter judges names. Debug opens a rotating log that
 * archives and prunes older logs. Platform resolves its folders from system properties. Debug and
 * temporary folders are shared state, so each test resets or deletes what it set.
 */
package com.api.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.api.framework.file.FileUtility;
import com.api.framework.file.filters.JpgFileFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.Test;

/** The rules of the framework helpers that protocol loading, image files and logging rest on. */
public class FrameworkUtilTest
{
	/** Sorts by its number; equal numbers compare neither less nor more. */
	private static class Item implements ComparableAttribute
	{
		final int m_Number;
		final String m_Name;

		Item(int number, String name)
		{
			m_Number = number;
			m_Name = name;
		}

		public boolean lessThan(int attr, Object a, Object b) { return ((Item) a).m_Number < ((Item) b).m_Number; }
		public boolean moreThan(int attr, Object a, Object b) { return ((Item) a).m_Number > ((Item) b).m_Number; }
		/**
		 * The two inclusive tests are defined by negating the strict ones, so equal numbers
		 * satisfy both.
		 */
		public boolean lessThanOrEqual(int attr, Object a, Object b) { return !moreThan(attr, a, b); }
		public boolean greaterThanOrEqual(int attr, Object a, Object b) { return !lessThan(attr, a, b); }
	}

	@Test
	public void sortableVectorSortsStablyByTheObjectTypeAndCopiesIt()
	{
		SortableVector<Item> v = new SortableVector<Item>();
		v.setObjectType(new Item(0, "type"));
		v.add(new Item(3, "c"));
		v.add(new Item(1, "a1"));
		v.add(new Item(2, "b"));
		v.add(new Item(1, "a2"));
		v.sort(0);
		StringBuilder names = new StringBuilder();
		for (Item i : v)
		{
			names.append(i.m_Name).append(' ');
		}
		// The two items numbered 1 keep their insertion order, so the sort is stable.
		assertEquals("a1 a2 b c ", names.toString());

		// The copy keeps the object type, which is why sort works on it with no setObjectType
		// call.
		SortableVector<Item> copy = new SortableVector<Item>(v);
		copy.add(0, new Item(0, "z"));
		copy.sort(0);
		assertEquals("z", copy.get(0).m_Name);
	}

	@Test
	public void swappedByteArrayIOIsLittleEndianAndStringsEndAtZero()
	{
		ByteArrayIOSwapped io = new ByteArrayIOSwapped();
		byte[] b = new byte[8];
		io.writeUShort(0xFFFE, 0, b);
		// The low byte is written first.
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF }, new byte[] { b[0], b[1] });
		assertEquals(65534, io.readUShort(0, b));
		// The same two bytes read signed give -2.
		assertEquals(-2, io.readShort(0, b));
		io.writeFloat(-1.5f, 4, b);
		assertEquals(-1.5f, io.readFloat(4, b), 0.0f);
		// The IEEE 754 bits of -1.5f are sign 1, exponent 127 (0x7F) and fraction 0.5, which gives
		// 0xBFC00000.
		assertEquals(0xBFC00000, io.readInt(4, b));

		byte[] header = new byte[16];
		InterfaceByteArrayIO.writeString("title", 2, header);
		// The header starts all zero, so the zero byte after "title" ends the read well before the
		// limit of 10.
		assertEquals("title", InterfaceByteArrayIO.readString(2, header, 10));
	}

	@Test
	public void fileUtilityNamesFoldersAndListings() throws Exception
	{
		assertEquals("log", FileUtility.getFilenameNoSuffix("log.txt"));
		assertEquals("a.b", FileUtility.getFilenameNoSuffix("a.b.tif"));
		// Only the last dot counts. A name whose only dot is its first character has no suffix to
		// strip.
		assertEquals(".profile", FileUtility.getFilenameNoSuffix(".profile"));
		assertEquals("txt", FileUtility.getSuffix(new File("/x/log.txt")));
		// The suffix comes from the file name alone, so the dot in the folder name is ignored.
		assertEquals("", FileUtility.getSuffix(new File("/x.d/README")));
		// Suffix matching ignores case but needs the dot before the suffix.
		assertTrue(FileUtility.hasSuffix("Plate.XDCE", "xdce"));
		assertFalse(FileUtility.hasSuffix("Platexdce", "xdce"));

		File root = Files.createTempDirectory("fu").toFile();
		File stack = new File(root, "job/run/stack.xdce");
		assertEquals(new File(root, "job").getAbsoluteFile(), FileUtility.getGrandparentFolder(stack));
		assertEquals(root.getAbsoluteFile(), FileUtility.getGreatGrandparentFolder(stack));

		// Neither job nor run exists yet, so the test relies on this call creating the missing
		// folders before it opens the file.
		FileUtility.createBufferedOutputFile(stack.getPath()).close();
		new File(stack.getParentFile(), "sub").mkdir();
		// Only plain files are listed, as full paths, so the "sub" folder is left out.
		HashSet<String> listed = FileUtility.listFilesInDir(stack.getParent());
		assertEquals(1, listed.size());
		assertTrue(listed.contains(stack.getParent() + File.separator + "stack.xdce"));
		// A missing folder gives null, not an empty set.
		assertNull(FileUtility.listFilesInDir(new File(root, "none").getPath()));

		JpgFileFilter jpg = new JpgFileFilter();
		// Folders are accepted so that browsing can enter them, and ".JPEG" passes in any case.
		assertTrue(jpg.accept(root) && jpg.accept(new File("a.JPEG")));
		assertFalse(jpg.accept(new File("a.jpg.txt")) || jpg.accept(new File("ajpg")));

		assertTrue(FileUtility.deleteFolderAndContents(root));
		assertFalse(root.exists());
	}

	@Test
	public void openingARotatingLogArchivesTheOldOneUnderItsFirstTimeAndPrunesTheOldest() throws Exception
	{
		File dir = Files.createTempDirectory("logs").toFile();
		File log = new File(dir, "INCellAnalyzer_log.txt");
		Files.write(log.toPath(), "01/02/2023 10:11:12:000 INFO start\n".getBytes("US-ASCII"));
		new File(dir, "INCellAnalyzer_log.000.txt").createNewFile();
		new File(dir, "INCellAnalyzer_log20200101000000.txt").createNewFile();
		new File(dir, "INCellAnalyzer_log20210101000000.txt").createNewFile();
		// Debug's settings are static. The finally block closes the log and turns rotation off
		// again, so later tests neither write to this file nor rotate.
		Debug.setMaxNumberRotatingLogFiles(2);
		Debug.setUseRotatingLogFiles(true);
		try
		{
			Debug.logToFile(true, log.getPath());
		}
		finally
		{
			Debug.logToFile(false, null);
			Debug.setUseRotatingLogFiles(false);
		}
		// The old log is archived under a stamp made of the digits of its first line's time, and
		// its ".000" companion is renamed with the same stamp.
		assertTrue(new File(dir, "INCellAnalyzer_log20230102101112.txt").exists());
		assertTrue(new File(dir, "INCellAnalyzer_log20230102101112.000.txt").exists());
		assertTrue(new File(dir, "INCellAnalyzer_log20210101000000.txt").exists());
		// That makes three archives against a limit of 2, so the oldest is deleted and the next
		// one is kept.
		assertFalse(new File(dir, "INCellAnalyzer_log20200101000000.txt").exists());
		// The log is opened afresh, empty.
		assertEquals(0, log.length());
		FileUtility.deleteFolderAndContents(dir);
	}

	@Test
	public void platformFoldersResolveUnderTheWorkingFolderAndHome()
	{
		String home = System.getProperty("user.home");
		assertEquals(new File(System.getProperty("user.dir")).getAbsolutePath(), Platform.getApplicationDir());
		assertEquals(new File(home).getAbsolutePath(), Platform.getHomeDir());
		File desktop = new File(home, "Desktop");
		// The desktop falls back to the home folder when home has no Desktop folder.
		assertEquals(desktop.isDirectory() ? desktop.getAbsolutePath() : new File(home).getAbsolutePath(), Platform.getDesktopDir());
		assertFalse(Platform.isDesktopInstallation());
		if (System.getProperty("os.name").toLowerCase().startsWith("linux"))
		{
			// The value for Linux is checked only where the tests run on Linux.
			assertEquals(2, Platform.getPlatform());
		}
	}
}
