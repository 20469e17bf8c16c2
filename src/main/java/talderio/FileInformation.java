/*
 * Holds the stored version history of one named entry as three parallel arrays indexed by version:
 * a date in milliseconds, a start sector and a CRC. The version count is the length of dates, and
 * each getter and setter throws a RuntimeException for an index outside its own array. insertNew
 * appends a version by replacing all three arrays with copies one element longer.
 */
package talderio;

public final class FileInformation {
	private String name;
	private long[] dates;
	private long[] sectors;
	private int[] crcs;
	/**
	 * Keeps the given arrays themselves, not copies, so later changes by the caller show here
	 * until insertNew replaces them; getVersionsCount reads only dates, so the other two arrays
	 * are expected to match its length.
	 */
	public FileInformation(String name, long[] dates, long[] sectors, int[] crcs) {
		this.name = name;
		this.dates = dates;
		this.sectors = sectors;
		this.crcs = crcs;
	}
	public String getName() {
		return this.name;
	}
	public int getVersionsCount() {
		return this.dates.length;
	}
	public long getDate(final int version) {
		if(version >= 0 && version < this.dates.length) {
			return this.dates[version];
		}
		throw new RuntimeException();
	}
	public void setDate(final int version, final long date) {
		if(version >= 0 && version < this.dates.length) {
			this.dates[version] = date;
			return;
		}
		throw new RuntimeException();
	}
	public long getSector(final int version) {
		if(version >= 0 && version < this.sectors.length) {
			return this.sectors[version];
		}
		throw new RuntimeException();
	}
	public void setSector(final int version, final long sector) {
		if(version >= 0 && version < this.sectors.length) {
			this.sectors[version] = sector;
			return;
		}
		throw new RuntimeException();
	}
	public int getCrc(final int version) {
		if(version >= 0 && version < this.crcs.length) {
			return this.crcs[version];
		}
		throw new RuntimeException();
	}
	public void setCrc(final int version, final int crc) {
		if(version >= 0 && version < this.crcs.length) {
			this.crcs[version] = crc;
			return;
		}
		throw new RuntimeException();
	}
	/**
	 * Returns false only when the count plus one overflows to a negative int, which happens at
	 * Integer.MAX_VALUE versions. Otherwise the new version goes at the index equal to the old
	 * count, so index 2 after two versions, and true is returned.
	 */
	public boolean insertNew(final long date, final long sector, final int crc) {
		if(this.getVersionsCount() + 1 < 0) {
			return false;
		}
		final long[] ndates = new long[this.dates.length + 1];
		final long[] nsectors = new long[this.sectors.length + 1];
		final int[] ncrcs = new int[this.crcs.length + 1];
		System.arraycopy(this.dates, 0, ndates, 0, this.dates.length);
		System.arraycopy(this.sectors, 0, nsectors, 0, this.sectors.length);
		System.arraycopy(this.crcs, 0, ncrcs, 0, this.crcs.length);
		final int last = this.getVersionsCount();
		ndates[last] = date;
		nsectors[last] = sector;
		ncrcs[last] = crc;
		this.dates = ndates;
		this.sectors = nsectors;
		this.crcs = ncrcs;
		return true;
	}
}
