/*
 * Keeps a versioned store of named byte arrays inside one file (location plus ".data"), cut into
 * fixed 10240-byte sectors where each file's data is a chain of sectors linked through their
 * headers. An in-memory map from name to FileInformation holds every version's date, start sector
 * and CRC. putFile, deleteFile and revert only append versions, and new data waits in a
 * sector-keyed cache. flush writes cached data first, then copies the stored index at sector 1 to
 * sector 2, then writes a fresh index to sector 1, so changes last only after flush or close. Most
 * public methods are synchronized and throw a RuntimeException once the store is closed.
 */
package talderio;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public final class TaldeRio implements Closeable {
	
	private static final boolean DEBUG = true;
	
	/**
	 * Header of each sector: its own number, the next sector in the chain (0 ends it), the name
	 * hash and the bytes left from this sector onward; 8+8+4+4 = 24 bytes.
	 */
	private static final int SECTOR_HEADER_SIZE  	  = Long.BYTES + Long.BYTES + Integer.BYTES + Integer.BYTES;
	/**
	 * 10240 - 24 = 10216 payload bytes per sector, so a 25000-byte file takes three sectors
	 * holding 10216, 10216 and 4568 bytes.
	 */
	private static final int SECTOR_DATA_SIZE   	  = 1024 * 10 - SECTOR_HEADER_SIZE;
	private static final int SECTOR_SIZE        	  = SECTOR_HEADER_SIZE + SECTOR_DATA_SIZE;
	
	/**
	 * Sector 0 is never read; a next pointer of 0 ends a chain, and a version pointing at 0 marks
	 * a deleted file.
	 */
	private static final long RESERVED_SECTOR_ZERO = 0;
	private static final long RESERVED_SECTOR_INDEX_FILE = 1;
	private static final long RESERVED_SECTOR_INDEX_FILE_BACKUP = 2;
	
	/**
	 * Sectors below this number are kept for the fixed entries; reserveNewSectorID never hands one
	 * out, and getFile does not cache them.
	 */
	private static final long RESERVED_SECTOR_COUNT = 10;
	
	/**
	 * One byte written at the end of a newly reserved sector to stretch the file over it.
	 */
	private ByteBuffer sectorPadBuffer   = ByteBuffer.allocateDirect(1);
	/**
	 * Shared by every sector read and write; callers run under the instance lock or before the
	 * instance is returned from open or create.
	 */
	private ByteBuffer sectorReadBuffer  = ByteBuffer.allocateDirect(SECTOR_SIZE);
	private ByteBuffer sectorWriteBuffer = ByteBuffer.allocateDirect(SECTOR_SIZE);
	
	private RandomAccessFile data;
	private FileChannel 	 dataChannel;
	private boolean 		 fsChanged;

	/**
	 * Name to version history, including the two fixed index entries, which listings, counts,
	 * writes and the stored index skip.
	 */
	private Map<String, FileInformation> information;
	
	/**
	 * Sector to data not yet written, plus data already read by getFile; flush writes every entry
	 * and then empties it. nameCache must hold the name for each of these sectors because flush
	 * hashes it into the sector header.
	 */
	private Map<Long, byte[]> dataCache;
	private Map<Long, String> nameCache;
	
	/**
	 * Fixed entries for sectors 1 and 2, compared by identity to keep them apart from user files.
	 */
	private FileInformation index, index_backup;
	
	/**
	 * Only wires up the file and the maps; the stored index is not read until load.
	 */
	private TaldeRio(RandomAccessFile dataFile) {
		
		data = dataFile;
		dataChannel = data.getChannel();
		
		information = new HashMap<String, FileInformation>();
		
		dataCache = new HashMap<Long, byte[]>();
		nameCache = new HashMap<Long, String>();
		
	}
	
	/**
	 * The fixed entries must go in first, so a stored record with either fixed name fails as a
	 * double entry in loadIndexFile.
	 */
	private void load() throws Throwable {
		
		loadReservedEntries();
		loadIndexFile(readFileHD(RESERVED_SECTOR_INDEX_FILE, Helper.hash(".index")));
		
	}
	
	private void loadReservedEntries() {
		
		// Each fixed entry has one version with date 0 and CRC 0, pointing at its reserved sector.
		information.put(".index",        index        = new FileInformation(".index",        new long[1], new long[] { RESERVED_SECTOR_INDEX_FILE        }, new int[1]));
		information.put(".index_backup", index_backup = new FileInformation(".index_backup", new long[1], new long[] { RESERVED_SECTOR_INDEX_FILE_BACKUP }, new int[1]));
		
	}
	
	/**
	 * The stored index is parsed at once; any failure closes the file and passes the error on.
	 */
	public static TaldeRio open(String location) throws Throwable {
		
		final File dataFile = new File(location + ".data");
		
		if (!dataFile.exists() || !dataFile.isFile()) throw new FileNotFoundException("Bad location");
		
		final RandomAccessFile rafData  = new RandomAccessFile(dataFile, "rw");
		
		final TaldeRio fs = new TaldeRio(rafData);
		
		try {
			
			fs.load();
			
		} catch (Throwable t) {
			
			rafData.close();
			
			throw t;
			
		}
		
		return fs;
		
	}
	
	/**
	 * Writes empty index and backup chains into sectors 1 and 2, then loads them as open does. The
	 * file grows to three sectors here because writeFileHD writes a full sector when it lies past
	 * the end.
	 */
	public static TaldeRio create(String location) throws Throwable {
		
		final File dataFile = new File(location + ".data");
		
		if (dataFile.exists() || dataFile.isFile()) throw new IOException("Already exists");
		
		if (!dataFile.createNewFile()) throw new IOException("Couldn't create new");
		
		final RandomAccessFile rafData  = new RandomAccessFile(dataFile, "rw");
		
		final TaldeRio fs = new TaldeRio(rafData);
		
		try {
			
			fs.writeFileHD(RESERVED_SECTOR_INDEX_FILE, Helper.hash(".index"), new byte[0]);
			fs.writeFileHD(RESERVED_SECTOR_INDEX_FILE_BACKUP, Helper.hash(".index_backup"), new byte[0]);
			
			fs.load();
			
		} catch (Throwable t) {
			
			rafData.close();
			
			throw t;
			
		}
		
		return fs;
		
	}
	
	/**
	 * Returns the live entry, fixed ones included, without the deleted-file check.
	 */
	protected synchronized FileInformation diagnostics_getEntry(String name) {if (isClosed()) throw new RuntimeException("File system is closed."); return information.get(name);}
	
	public synchronized int filesCount() {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		int count = 0;
		
		// The fixed entries are not counted. A file exists only while its newest version points past
		// sector 0.
		for (FileInformation entry : information.values()) if (entry != index && entry != index_backup && entry.getVersionsCount() > 0 && entry.getSector(entry.getVersionsCount() - 1) > RESERVED_SECTOR_ZERO) count++;
		
		return count;
		
	}
	
	/**
	 * The buffer has room for every entry, fixed ones included, so it never overflows; it is
	 * trimmed when entries are skipped.
	 */
	public synchronized String[] listFiles() {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		String[] buffer = new String[information.size()];
		
		int count = 0;
		
		for (FileInformation entry : information.values()) if (entry != index && entry != index_backup && entry.getVersionsCount() > 0 && entry.getSector(entry.getVersionsCount() - 1) > RESERVED_SECTOR_ZERO) buffer[count++] = entry.getName();
		
		if (buffer.length != count) {
			
			String[] files = new String[count];
			System.arraycopy(buffer, 0, files, 0, count);
			
			return files;
			
		} else {
			
			return buffer;
			
		}
		
	}
	
	/**
	 * Starts with room for 200 names and doubles when full; the result is trimmed to the match
	 * count.
	 */
	public synchronized String[] listFiles(String prefix) {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		String[] buffer = new String[200];
		
		int count = 0;
		
		for (FileInformation entry : information.values()) if (entry != index && entry != index_backup && entry.getVersionsCount() > 0 && entry.getSector(entry.getVersionsCount() - 1) > RESERVED_SECTOR_ZERO && entry.getName().startsWith(prefix)) {
			
			if (count >= buffer.length) {
				
				String[] rebuff = new String[buffer.length * 2];
				System.arraycopy(buffer, 0, rebuff, 0, buffer.length);
				buffer = rebuff;
				
			}
			
			buffer[count++] = entry.getName();
			
		}
		
		if (buffer.length != count) {
			
			String[] files = new String[count];
			System.arraycopy(buffer, 0, files, 0, count);
			
			return files;
			
		} else {
			
			return buffer;
			
		}
		
	}
	
	/**
	 * An entry whose newest version points at sector 0 counts as absent, though its older versions
	 * remain for revert.
	 */
	public synchronized boolean fileExists(String name) {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		FileInformation entry = information.get(name);
		
		if (entry == null || entry.getVersionsCount() <= 0) return false;
		if (entry.getSector(entry.getVersionsCount() - 1) > RESERVED_SECTOR_ZERO) return true;
		
		return false;
		
	}
	
	/**
	 * Checks the cache for the newest version's sector first, then reads the chain from disk under
	 * the name's hash. A stored CRC of 0 skips the check, which is what putFile stores for empty
	 * data. Read and CRC failures are printed and become null, the same result as a missing or
	 * deleted file.
	 */
	public synchronized byte[] getFile(String name) {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		FileInformation entry = information.get(name);
		
		if (entry == null || entry.getVersionsCount() <= 0) return null;
		
		final int latestVersion = entry.getVersionsCount() - 1;
		final long sector = entry.getSector(latestVersion);
		
		if (sector <= RESERVED_SECTOR_ZERO) return null;
		
		byte[] data = dataCache.get(sector);
		
		if (data != null) return data;
		
		try {
			
			data = readFileHD(sector, Helper.hash(entry.getName()));
			
			if (data != null && entry.getCrc(latestVersion) != 0 && Helper.crc32(data, 0, data.length) != entry.getCrc(latestVersion)) throw new RuntimeException("Invalid crc, file data is corrupted.");
			
			// Reserved sectors are left out, so flush never rewrites them from the cache.
			if (data != null && sector >= RESERVED_SECTOR_COUNT) {
				
				dataCache.put(sector, data);
				nameCache.put(sector, entry.getName());
				
			}
			
		} catch (Throwable t) {
			
			data = null;
			
			t.printStackTrace();
			
		}
		
		
		return data;
		
	}
	
	/**
	 * Every put reserves a fresh sector at the end of the file, whether or not the name exists, so
	 * older versions keep their sectors for revert. The sector is claimed on disk at once, while
	 * the data stays in the cache until flush.
	 */
	public synchronized boolean putFile(String name, byte[] data) {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		// The index sizes each name as two bytes per char plus a two-byte length, and loadIndexFile
		// refuses an empty name.
		if (data == null || name.length() <= 0 || name.length() > 65535) return false;
		
		FileInformation entry = information.get(name);
		
		// The fixed index names cannot be written through here.
		if (entry == index || entry == index_backup) return false;
		
		if (entry == null) {
			
			long date = System.currentTimeMillis();
			long sector = reserveNewSectorID();
			// Empty data is stored with CRC 0, which getFile treats as no check.
			int crc = data.length > 0 ? Helper.crc32(data, 0, data.length) : 0;
			
			if (sector == -1) return false;
			
			entry = new FileInformation(name, new long[] { date }, new long[] { sector }, new int[] { crc });
			information.put(name, entry);
			
		} else {
			
			long date = System.currentTimeMillis();
			long sector = reserveNewSectorID();
			int crc = data.length > 0 ? Helper.crc32(data, 0, data.length) : 0;
			
			if (sector == -1) return false;
			
			entry.insertNew(date, sector, crc);
			
		}
		
		// The new version is last, so this is the sector just reserved.
		dataCache.put(entry.getSector(entry.getVersionsCount() - 1), data);
		nameCache.put(entry.getSector(entry.getVersionsCount() - 1), entry.getName());
		fsChanged = true;
		
		return true;
		
	}
	
	/**
	 * Deletion appends a version at sector 0 with CRC 0 rather than dropping the entry, so the
	 * history stays in the index.
	 */
	public synchronized boolean deleteFile(String name) {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		FileInformation entry = information.get(name);
		
		if (entry == null || entry == index || entry == index_backup || entry.getVersionsCount() <= 0 || entry.getSector(entry.getVersionsCount() - 1) <= RESERVED_SECTOR_ZERO) return false;
		
		entry.insertNew(System.currentTimeMillis(), RESERVED_SECTOR_ZERO, 0);
		
		fsChanged = true;
		
		return true;
		
	}
	
	/**
	 * For each file, appends a version copying the newest one dated at or before minimum_date, or
	 * a deletion if there is none. Example: versions dated 100, 200 and 300 with minimum_date 250
	 * pick the one from 200. Nothing is removed, so a revert can itself be reverted; ok turns
	 * false if any insertNew returns false.
	 */
	public synchronized boolean revert(long minimum_date) {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		boolean ok = true;
		
		for (FileInformation entry : information.values()) {
			
			if (entry == index || entry == index_backup || entry.getVersionsCount() <= 0) continue;
			
			int suitable = -1;
			
			for (int i = entry.getVersionsCount() - 1; i >= 0; i--) if (entry.getDate(i) <= minimum_date) {
				
				suitable = i;
				break;
				
			}
			
			if (suitable == -1) ok &= entry.insertNew(System.currentTimeMillis(), RESERVED_SECTOR_ZERO, 0);
			else ok &= entry.insertNew(System.currentTimeMillis(), entry.getSector(suitable), entry.getCrc(suitable));
			
			fsChanged = true;
			
		}
		
		return ok;
		
	}
	
	/**
	 * Counts only cached payload bytes, not headers or map overhead.
	 */
	public synchronized int getApproxMemoryCacheSize() {
		
		int approx = 0;
		
		for (byte[] data : dataCache.values()) approx += data.length;
		
		return approx;
		
	}
	
	/**
	 * Data sectors are written before the index that points at them, and the old index is copied
	 * to sector 2 before sector 1 is overwritten. Any failure returns false with the caches and
	 * fsChanged kept, so a later flush writes everything again.
	 */
	public synchronized boolean flush() {
		
		if (isClosed()) throw new RuntimeException("File system is closed.");
		
		if (!fsChanged) return true;
		
		// Entries that getFile cached after reading are written back too.
		for (long sector : dataCache.keySet()) {
			
			byte[] data = dataCache.get(sector);
			
			int hash = Helper.hash(nameCache.get(sector));
			
			try {
				
				writeFileHD(sector, hash, data);
				
			} catch (Throwable t) {
				
				t.printStackTrace();
				
				return false;
				
			}
			
		}
		
		// index_backup
		
		try {
			
			// Copies the index as last stored on disk, not the in-memory one.
			writeFileHD(RESERVED_SECTOR_INDEX_FILE_BACKUP, Helper.hash(".index_backup"), readFileHD(RESERVED_SECTOR_INDEX_FILE, Helper.hash(".index")));
			
		} catch (Throwable t) {
			
			t.printStackTrace();
			
			return false;
			
		}
		
		// update index
		
		try {
			
			writeFileHD(RESERVED_SECTOR_INDEX_FILE, Helper.hash(".index"), generateIndexFile());
			
		} catch (Throwable t) {
			
			t.printStackTrace();
			
			return false;
			
		}
		
		// Cleared only after the new index is written.
		dataCache.clear();
		nameCache.clear();
		fsChanged = false;
		
		return true;
		
	}
	
	@Override
	public synchronized void close() throws IOException {
		
		// A failed flush leaves the file system open with its caches, so pending data is not lost.
		if (!isClosed() && !flush()) throw new IOException("Couldn't flush, file system is still open.");
		
		// Drops every reference so isClosed reports true and later calls throw.
		if (data != null) {
			
			try {
				
				data.close();
				
			} catch (Throwable t) {
				
				t.printStackTrace();
				
			}
			
			data        = null;
			dataChannel = null;
			
			sectorPadBuffer   = null;
			sectorReadBuffer  = null;
			sectorWriteBuffer = null;
			
			information.clear();
			
			information       = null;
			dataCache         .clear();
			dataCache         = null;
			nameCache         .clear();
			nameCache         = null;
			index             = null;
			index_backup      = null;
			
		}
		
	}
	
	/**
	 * Parses records until the buffer is used up: a name, a version count, then date, sector and
	 * CRC for each version. A truncated count or version fails with a buffer underflow, which
	 * makes load fail.
	 */
	private void loadIndexFile(byte[] data) {
		
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		buffer.position(0).limit(data.length);
		buffer.put(data);
		buffer.flip();
		
		while (buffer.hasRemaining()) {
			
			final String name     = Helper.getFastUTF16(buffer);
			
			if (name.length() <= 0) throw new RuntimeException("Invalid name length, corrupted .index file.");
			
			final int versions    = buffer.getInt();
			
			if (versions < 0) throw new RuntimeException("Invalid version count, corrupted .index file.");
			
			final long[] dates    = new long[versions];
			final long[] sectors  = new long[versions];
			final int[]  crcs     = new int[versions];
			
			for (int i = 0; i < versions; i++) {
				
				dates[i]   = buffer.getLong();
				sectors[i] = buffer.getLong();
				crcs[i]    = buffer.getInt();
				
			}
			
			if (information.containsKey(name)) throw new RuntimeException("Double entry, corrupted .index file.");
			
			information.put(name, new FileInformation(name, dates, sectors, crcs));
			
		}
		
	}
	
	/**
	 * Sizes the buffer exactly in a first pass and fills it in a second; both skip the fixed
	 * entries. Example: name "a.txt" with two versions takes 5*2+2 = 12 bytes for the name, 4 for
	 * the count and 2*20 for the versions, 56 in all.
	 */
	private byte[] generateIndexFile() {
		
		int length = 0;
		
		for (FileInformation entry : information.values()) {
			
			if (entry == index || entry == index_backup) continue;
			
			length += entry.getName().length() * 2 + Short.BYTES;
			length += Integer.BYTES + entry.getVersionsCount() * (Long.BYTES + Long.BYTES + Integer.BYTES);
			
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.position(0).limit(length);
		
		for (FileInformation entry : information.values()) {
			
			if (entry == index || entry == index_backup) continue;
			
			Helper.putFastUTF16(buffer, entry.getName());
			buffer.putInt(entry.getVersionsCount());
			
			for (int i = 0; i < entry.getVersionsCount(); i++) {
				
				buffer.putLong(entry.getDate(i));
				buffer.putLong(entry.getSector(i));
				buffer.putInt(entry.getCrc(i));
				
			}
			
		}
		
		buffer.flip();
		
		// The backing array is exactly length bytes, so it holds only the written records.
		return buffer.array();
		
	}
	
	/* sector {
	 *  current_sector          8
	 *  next_sector             8
	 *  name_hash               4
	 *  remaining_length        4
	 *  
	 *  data             N      10KB - 24B
	 * }
	 */
	
	private byte[] readFileHD(long sector, int hash) throws Throwable {
		
		// Follows the chain from the given sector, checking that each header names its own sector,
		// carries the expected hash and counts down the remaining length exactly as writeFileHD
		// wrote it. The first header fixes the array size, and the last sector must link to 0. An
		// empty file is one sector with length 0.
		ByteBuffer temp = sectorReadBuffer;
		
		byte[] file = null;
		int remaining = -1;
		
		while (file == null || remaining > 0) {
			
			// Also reached when a chain links to 0 before its data ends.
			if (sector <= RESERVED_SECTOR_ZERO) throw new RuntimeException("Tried to read invalid sector, file data is corrupted.");
			
			final long position = sector * SECTOR_SIZE;
			
			// Every sector must lie wholly inside the file, which the writer ensures by padding or
			// by full-sector writes.
			if (position + SECTOR_SIZE > dataChannel.size()) throw new RuntimeException("No such sector found, file data is corrupted.");
			
			temp.position(0).limit(SECTOR_SIZE);
			dataChannel.read(temp, position);
			temp.flip();
			
			final long current_sector = temp.getLong     ();
			final long next_sector    = temp.getLong     ();
			final int  name_hash      = temp.getInt      ();
			final int  remaining_length = temp.getInt    ();
			
			if (current_sector != sector) throw new RuntimeException("Jumped onto wrong sector, file data is corrupted.");
			if (name_hash !=  hash) throw new RuntimeException("Hash mismatch, file data is corrupted.");
			if (remaining_length <  0 || file != null && remaining_length != remaining) throw new RuntimeException("Invalid length, file data is corrupted.");
			
			if (file == null) {
				
				file = new byte[remaining = remaining_length];
				
			}
			
			if (remaining <= SECTOR_DATA_SIZE && next_sector != RESERVED_SECTOR_ZERO) throw new RuntimeException("next_sector is not SECTOR_ZERO for data end, file data is corrupted.");
			
			final int amount = Math.min(remaining, SECTOR_DATA_SIZE);
			
			temp.get(file, file.length - remaining, amount);
			
			sector = next_sector;
			remaining -= amount;
			
		}
		
		return file;
		
	}
	
	private void writeFileHD(long sector, int hash, byte[] file) throws Throwable {
		
		// Writes the chain starting at sector, mirroring readFileHD: each header holds the bytes
		// left from that sector on, and next is 0 only on the last. The loop runs at least once,
		// so an empty file still gets a one-sector header. Example: 10216 bytes fit in one sector;
		// 10217 need a second sector holding one byte, with remaining 1.
		ByteBuffer read = sectorReadBuffer;
		ByteBuffer write = sectorWriteBuffer;
		
		int remaining = file.length;
		
		while (remaining >= 0) {
			
			final long position = sector * SECTOR_SIZE;
			
			// The sector already lies inside the file, so its old header decides whether the
			// existing next sector can be reused; rewriting the index in sector 1 keeps its old
			// overflow sectors instead of growing the file.
			if (position + SECTOR_SIZE <= dataChannel.size()) {
	
				read.position(0).limit(SECTOR_HEADER_SIZE);
				dataChannel.read(read, position);
				read.flip();
				
				final long ex_current_sector = read.getLong();
				final long ex_next_sector    = read.getLong();
				
				final long next_sector = remaining > SECTOR_DATA_SIZE ? ex_current_sector == sector && ex_next_sector >= RESERVED_SECTOR_COUNT && (ex_next_sector + 1) * SECTOR_SIZE <= dataChannel.size() ? ex_next_sector : reserveNewSectorID() : RESERVED_SECTOR_ZERO;
				//                       reserve new if ex_current_sector != sector |    too small reservation     |          too big reservation
				if (next_sector == -1) throw new RuntimeException("Couldn't allocate new sector");
				
				write.position(0).limit(SECTOR_SIZE);
				write.putLong     ( sector                 );
				write.putLong     ( next_sector            );
				write.putInt      ( hash                   );
				write.putInt      ( remaining              );
				
				final int amount = Math.min(remaining, SECTOR_DATA_SIZE);
				
				write.put(file, file.length - remaining, amount);
				// flip limits the write to the header plus the used payload; the bytes after it
				// keep their old content.
				write.flip();
				dataChannel.write(write, position);
				
				sector = next_sector;
				remaining -= amount;
				
				if (remaining > 0) continue;
				
				break;
				
			}
			
			// The sector lies beyond the end of the file, so the whole sector is written to make
			// the file cover it, as readFileHD's size check needs.
			final long next_sector = remaining > SECTOR_DATA_SIZE ? reserveNewSectorID() : RESERVED_SECTOR_ZERO;
			if (next_sector == -1) throw new RuntimeException("Couldn't allocate new sector");
			
			write.position(0).limit(SECTOR_SIZE);
			write.putLong     ( sector                 );
			write.putLong     ( next_sector            );
			write.putInt      ( hash                   );
			write.putInt      ( remaining              );
			
			final int amount = Math.min(remaining, SECTOR_DATA_SIZE);
			
			write.put(file, file.length - remaining, amount);
			// Rewinding with the limit still at SECTOR_SIZE writes all 10240 bytes.
			write.position(0);
			dataChannel.write(write, position);
			
			sector = next_sector;
			remaining -= amount;
			
			if (remaining > 0) continue;
			
			break;
			
		}
		
	}
	
	/**
	 * Picks the first whole sector at or past the end of the file, never below 10, and writes its
	 * last byte so the file grows to cover it. Example: a 102400-byte file gives sector 10 and
	 * grows to 112640 bytes; a 102401-byte file gives 11. Returns -1 after printing the error if
	 * the write fails.
	 */
	private long reserveNewSectorID() {
		
		try {
			
			long sectorID = (dataChannel.size() + SECTOR_SIZE - 1) / SECTOR_SIZE;
			
			if (sectorID < RESERVED_SECTOR_COUNT) sectorID = RESERVED_SECTOR_COUNT;
			
			sectorPadBuffer.position(0).limit(1);
			dataChannel.write(sectorPadBuffer, sectorID * SECTOR_SIZE + SECTOR_SIZE - 1);
			
			return sectorID;
			
		} catch (Throwable t) {
			
			t.printStackTrace();
			
		}
		
		return -1;
		
	}

	/**
	 * Closed once close has dropped the file reference.
	 */
	public boolean isClosed() {
		
		if (this.data == null) return true;
		else return false;
		
	}
	
}
