/*
 * Exercises the store library directly: round trips through close and reopen, detection of bytes
 * changed in the .data file behind its back, a failing close that keeps pending writes, rejected
 * names, and reverting to earlier times. Tests that corrupt the store write into location plus
 * ".data" with RandomAccessFile at whole-sector offsets. Several tests depend on the order of put,
 * flush, close and open.
 */
package talderio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaldeRioTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Must match the library's sector size, since every corruption offset is computed from it.
	 */
	private static final int SECTOR_SIZE = 10240;

	private String location() {
		return new File(tmp.getRoot(), "fs").getPath();
	}

	@Test
	public void filesComeBackByteForByteAfterReopening() throws Throwable {
		final byte[] big = new byte[30000];
		new Random(1).nextBytes(big);
		final TaldeRio fs = TaldeRio.create(location());
		assertTrue(fs.putFile("big", big));
		// An empty file must come back as an empty array.
		assertTrue(fs.putFile("empty", new byte[0]));
		assertTrue(fs.flush());
		fs.close();
		final TaldeRio reopened = TaldeRio.open(location());
		assertArrayEquals(big, reopened.getFile("big"));
		assertArrayEquals(new byte[0], reopened.getFile("empty"));
		reopened.close();
	}

	@Test
	public void corruptedDataOrIndexIsDetected() throws Throwable {
		final TaldeRio fs = TaldeRio.create(location());
		fs.putFile("a", "hello".getBytes());
		fs.close();
		// The first file lives in sector 10, right after the reserved sectors.
		final RandomAccessFile raf = new RandomAccessFile(location() + ".data", "rw");
		// Changes one byte inside the first file's sector, after which getFile returns null rather
		// than the altered content.
		raf.seek(10L * SECTOR_SIZE + 24);
		raf.write('j');
		raf.close();
		final TaldeRio reopened = TaldeRio.open(location());
		assertNull(reopened.getFile("a"));
		reopened.close();

		final RandomAccessFile index = new RandomAccessFile(location() + ".data", "rw");
		// writeLong overwrites the first eight bytes of sector 1 with 7, and open must then reject
		// the store with this exact message.
		index.seek(1L * SECTOR_SIZE);
		index.writeLong(7);
		index.close();
		try {
			TaldeRio.open(location());
			fail("open read a broken .index");
		} catch (final RuntimeException expected) {
			assertEquals("Jumped onto wrong sector, file data is corrupted.", expected.getMessage());
		}
	}

	@Test
	public void closeKeepsUnflushedDataWhenFlushFails() throws Throwable {
		final TaldeRio fs = TaldeRio.create(location());
		// a is put but not flushed when the store is damaged underneath it.
		fs.putFile("a", "x".getBytes());
		final RandomAccessFile raf = new RandomAccessFile(location() + ".data", "rw");
		raf.seek(1L * SECTOR_SIZE);
		raf.writeLong(7);
		try {
			// close throws IOException while the first eight bytes of sector 1 hold 7.
			fs.close();
			fail("close dropped unflushed data");
		} catch (final IOException expected) {
		}
		raf.seek(1L * SECTOR_SIZE);
		// Writing 1 back lets a second close on the same object succeed and store a, which shows
		// the failed close kept the pending write.
		raf.writeLong(1);
		raf.close();
		fs.close();
		final TaldeRio reopened = TaldeRio.open(location());
		assertArrayEquals("x".getBytes(), reopened.getFile("a"));
		reopened.close();
	}

	@Test
	public void indexEntriesAndEmptyNamesCannotBeWritten() throws Throwable {
		final TaldeRio fs = TaldeRio.create(location());
		// .index names are refused for both put and delete.
		assertFalse(fs.putFile(".index", new byte[1]));
		assertFalse(fs.deleteFile(".index"));
		// The index cannot hold an empty name: the store would no longer open.
		assertFalse(fs.putFile("", new byte[1]));
		fs.close();
		// Reopening shows that the rejected writes left the store openable.
		TaldeRio.open(location()).close();
	}

	@Test
	public void revertHidesLaterFilesAndBringsBackEarlierOnes() throws Throwable {
		final TaldeRio fs = TaldeRio.create(location());
		// before is strictly earlier than the put and after is no earlier than it, so
		// revert(before) hides a and revert(after) brings it back.
		final long before = System.currentTimeMillis() - 1;
		fs.putFile("a", "x".getBytes());
		final long after = System.currentTimeMillis();
		// The revert's own version must be dated after "after", or it would be picked.
		Thread.sleep(2);
		assertTrue(fs.revert(before));
		assertFalse(fs.fileExists("a"));
		assertTrue(fs.revert(after));
		assertArrayEquals("x".getBytes(), fs.getFile("a"));
		fs.close();
	}
}
