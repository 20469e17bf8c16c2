/*
 * Runs an interactive text console that reads commands from standard input and applies them to at
 * most one open TaldeRio file system, held in the current field. run prints the help and passes
 * each line to processCommand, which picks the command, checks whether a file system is open,
 * times the call in nanoseconds and prints the result. Commands that move data to or from the host
 * disk use Swing dialogs: readFile and selectFolder pick input, saveFile writes output, and the
 * filter factories decide which picks are valid. writedir walks a folder tree through writeFiles,
 * which flushes once the memory cache grows large.
 */
package talderio;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Runnable only so that run can serve as the console loop; main calls it directly on the calling
 * thread.
 */
public final class Console implements Runnable{
	private Console() {
		
	}
	/**
	 * Tries the Windows look and feel for the dialogs and keeps the default without a message when
	 * that class cannot be loaded, then enters the console loop.
	 */
	public static void main(String[] args) throws Throwable{
		try{
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}catch(Throwable tr){
		}
		final Console inst = new Console();
		inst.run();
	}
	
	/**
	 * Current file system.
	 */
	private TaldeRio current;
	
	/**
	 * Reads and dispatches one line at a time until standard input has no further line, such as at
	 * end of file. Any error thrown by a command is printed with its stack trace and the loop
	 * moves on to the next line, so a failing command does not end the session.
	 */
	public void run() {
		//this function acts like console
		System.out.println("Mini FS (c) example_dev");
		System.out.println("Welcome to management console");
		System.out.println("Commands:");
		System.out.println("create [location] - Creates new file system.");
		System.out.println("open [location] - Opens file system.");
		System.out.println("close - Closes current file system.");
		System.out.println("flush - Flushes changes.");
		System.out.println("gc - Performs garbage collection.");
		System.out.println("count - Prints files count.");
		System.out.println("list [prefix] - Lists all files on console with given prefix.");
		System.out.println("listall - Lists all files in fs and opens dialog to save results.");
		System.out.println("exists [filename] - Prints whether file exists.");
		System.out.println("delete [filename] - Deletes file.");
		System.out.println("read [readfilename] - Reads file from file system and opens save dialog.");
		System.out.println("write - Writes file to file system by opening open dialog.");
		System.out.println("writedir - Writes all files in choosen directory to file system.");
		System.out.println("diagnostic [name] - Display's .index data for given name.");
		System.out.println("rollback [year] [month] [day] [hour] [minute] [second]");
		System.out.println("exit - Terminates app, doesn't force flushing");
		final Scanner scan = new Scanner(System.in);
		String str = scan.hasNextLine() ? scan.nextLine() : null;
		while(str != null){
			try{
				processCommand(str, scan);
			}catch(final Throwable tr){
				System.err.println("An error occured while processing command:");
				tr.printStackTrace();
			}
			str = scan.hasNextLine() ? scan.nextLine() : null;
		}
		scan.close();
	}
	/**
	 * Tries the commands in a fixed order. Commands with an argument match by prefix with their
	 * trailing space and take everything after it, so open data/fs gives data/fs. Bare commands
	 * must match the whole line. listall is tested before list, and because listall has no space
	 * after list the two cannot clash. An unmatched line is echoed as unknown.
	 */
	private void processCommand(final String cmdStr, final Scanner scanner) throws Throwable{
		// Matched by prefix without a space, so any line beginning with gc lands here; the ten
		// System.gc calls only request collection, and the elapsed time is printed.
		if(cmdStr.startsWith("gc")){
			//invoke gc
			final long start = System.nanoTime();
			for(int i = 0;i < 10;i++){
				System.gc();
			}
			final long took = System.nanoTime() - start;
			// Dividing nanoseconds by one million as a double gives milliseconds with a fraction,
			// so 2,500,000 ns prints as 2.5 ms; every timed command below formats its time this
			// way.
			System.out.println(new StringBuilder("Done, took:").append(took / 1000000d).append(" ms.").toString());
			return;
		}else if(cmdStr.startsWith("open ")){
			// At most one file system is open: open and create refuse while current is set, and
			// every other file-system command refuses while it is null.
			if(current != null){
				System.out.println("Please close current one before opening new.");
				return;
			}
			final long start = System.nanoTime();
			// Everything after open and its space is the location, so the path may contain spaces.
			current = TaldeRio.open(cmdStr.substring(5));
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Done, took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.startsWith("create ")){
			if(current != null){
				System.out.println("Please close current one before creating new.");
				return;
			}
			final long start = System.nanoTime();
			current = TaldeRio.create(cmdStr.substring(7));
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Done, took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.equals("flush")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			final boolean result = current.flush();
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Result: ").append(result).append(", took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.equals("close")){
			if(current == null){
				System.out.println("No file system is opened.");
				return;
			}
			final long start = System.nanoTime();
			// current is cleared only after close returns; if close throws, the error reaches run
			// and current stays set.
			current.close();
			current = null;
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Done, took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.equals("count")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			final int cnt = current.filesCount();
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Count: ").append(cnt).append(", took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.startsWith("exists ")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			final boolean exists = current.fileExists(cmdStr.substring(7));
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Result: ").append(exists).append(", took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.equals("listall")){
			//open saving dialog and save list
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			final String[] files = current.listFiles();
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Done fetching, took:").append(took / 1000000d).append(" ms.").toString());
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos));
			for(final String str : files){
				writer.write(str);
				writer.write("\r\n");
			}
			// The buffered writer must be flushed before toByteArray, or its last buffered lines
			// would be missing from data; each name ends with CRLF and is encoded in the platform
			// default charset.
			writer.flush();
			final byte[] data = baos.toByteArray();
			writer.close();
			saveFile(data);
		}else if(cmdStr.startsWith("list ")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			// Passes the text after list and its space to listFiles; the time is taken before
			// printing, so printing is not counted.
			final String[] files = current.listFiles(cmdStr.substring(5));
			final long took = System.nanoTime() - start;
			for(final String file : files){
				System.out.println(file);
			}
			System.out.println(new StringBuilder("Done fetching, took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.startsWith("delete ")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			final boolean del = current.deleteFile(cmdStr.substring(7));
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Result: ").append(del).append(", took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.startsWith("read ")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			// A null result is reported as not found and skips the save dialog.
			final byte[] data = current.getFile(cmdStr.substring(5));
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Found: ").append(data != null).append(", fetching took:").append(took / 1000000d).append(" ms.").toString());
			if(data != null){
				saveFile(data);
			}
		}else if(cmdStr.equals("write")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			// readFile returns a two-element array of the chosen File and its bytes, or null when
			// the dialog was cancelled or the pick was rejected or unreadable.
			final Object[] input = readFile();
			if(input == null){
				System.out.println("No data input...");
				return;
			}
			final File file = (File)input[0];
			final byte[] data = (byte[])input[1];
			final long start = System.nanoTime();
			// Only the chosen file's own name becomes the key in the file system, not its folder
			// path.
			final boolean success = current.putFile(file.getName(), data);
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Success: ").append(success).append(", took:").append(took / 1000000d).append(" ms.").toString());
		}else if(cmdStr.equals("exit")){
			System.out.println("Terminating...");
			// Ends the JVM at once without calling flush or close on current.
			System.exit(0);
		}else if(cmdStr.equals("test1")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			final byte[] buf = new byte[1];
			
			// Stores one million one-byte files named test_ followed by incrementor, which keeps
			// counting across runs of this command in one session, so a second run starts at
			// test_1000000 instead of reusing names.
			for(int i = 0;i < 1000000;i++){
				current.putFile(new StringBuilder("test_").append((incrementor++)).toString(), buf);
			}
			
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Done, took:").append(took / 1000000d).append(" ms.").toString());
			return;
		}else if(cmdStr.startsWith("diagnostic ")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final long start = System.nanoTime();
			// The text after diagnostic and its space names the entry whose stored versions are
			// listed; a null result prints only found:false.
			final FileInformation info = current.diagnostics_getEntry(cmdStr.substring(11));
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Done fetching .index entry, took:")
					.append(took / 1000000d)
					.append(" ms, found:")
					.append(info != null).toString());
			if(info != null){
				System.out.println(new StringBuilder("Information for:")
						.append(info.getName())
						.append(", versions:")
						.append(info.getVersionsCount())
						.toString());
				// One Calendar in the local time zone is reused for every version; the month
				// printed is Calendar.MONTH, which counts from zero, so January shows as 0.
				final Calendar cal = Calendar.getInstance();
				for(int i = 0;i < info.getVersionsCount();i++){
					cal.setTimeInMillis(info.getDate(i));
					System.out.println(new StringBuilder("[")
							.append(i)
							.append("]: Added on ")
							.append(cal.get(Calendar.YEAR))
							.append(" ")
							.append(cal.get(Calendar.MONTH))
							.append(" ")
							.append(cal.get(Calendar.DAY_OF_MONTH))
							.append(" ")
							.append(cal.get(Calendar.HOUR_OF_DAY))
							.append(":")
							.append(cal.get(Calendar.MINUTE))
							.append(":")
							.append(cal.get(Calendar.SECOND))
							.append(", start sector:")
							.append(info.getSector(i))
							.append(", crc:")
							.append(info.getCrc(i))
						.toString());
				}
			}
			return;
		}else if(cmdStr.startsWith("rollback ")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			// Splits on single whitespace characters, so cmd[0] is the command word and the six
			// numbers follow. Tokens after the seventh are ignored. Two spaces in a row give an
			// empty token, which makes parseInt throw and run print the error.
			final String[] cmd = cmdStr.split("\\s");
			if(cmd.length < 7){
				System.out.println("Bad syntax.");
				return;
			}
			// Starts from the current local time and overwrites year through second, while unset
			// fields such as milliseconds keep the current value. The month is zero-based, and
			// Calendar is lenient by default, so month 12 rolls over to month 0 of the next year.
			final Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(cmd[1]));
			cal.set(Calendar.MONTH, Integer.parseInt(cmd[2]));
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cmd[3]));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(cmd[4]));
			cal.set(Calendar.MINUTE, Integer.parseInt(cmd[5]));
			cal.set(Calendar.SECOND, Integer.parseInt(cmd[6]));
			final long time = cal.getTimeInMillis();
			System.out.println(new StringBuilder("Rollbacking to: ")
					.append(cal.get(Calendar.YEAR))
					.append(" ")
					.append(cal.get(Calendar.MONTH))
					.append(" ")
					.append(cal.get(Calendar.DAY_OF_MONTH))
					.append(" ")
					.append(cal.get(Calendar.HOUR_OF_DAY))
					.append(":")
					.append(cal.get(Calendar.MINUTE))
					.append(":")
					.append(cal.get(Calendar.SECOND))
					.toString());
			System.out.println("If you made a mistake, dont use flush or close commands, use exit instead.");
			final long start = System.nanoTime();
			final boolean result = current.revert(time);
			final long took = System.nanoTime() - start;
			System.out.println(new StringBuilder("Done, result:")
					.append(result)
					.append(", took:")
					.append(took / 1000000d)
					.append(" ms.")
					.toString());
			return;
		}else if(cmdStr.equals("writedir")){
			if(current == null){
				System.out.println("Please open file system first.");
				return;
			}
			final File dir = this.selectFolder();
			if(dir == null){
				System.out.println("No input found...");
				return;
			}
			// Stored names start with the chosen folder's own name and a slash, so choosing a
			// folder data that holds a/b.txt stores data/a/b.txt. The counter is reset afterwards,
			// so the next writedir counts from zero.
			this.writeFiles(new StringBuilder(dir.getName()).append("/").toString(), dir.listFiles());
			this.filesWritten = 0;
		}else{
			System.out.println(new StringBuilder("Unknown command:")
					.append(cmdStr).toString());
		}
	}
	/**
	 * Walks entries depth first and builds each stored name from parentname plus the entry name,
	 * adding a slash for folders. Each regular file is read whole into memory and stored with
	 * putFile; entries that are neither files nor folders are skipped. Files longer than
	 * Integer.MAX_VALUE bytes are skipped because a byte array cannot hold them.
	 */
	private void writeFiles(final String parentname, final File[] entries) {
		// listFiles gives null for a folder that cannot be listed, which is skipped and reported.
		if(entries == null) {
			System.out.println(new StringBuilder("Couldn't read ").append(parentname).append(".").toString());
			return;
		}
		for(final File file : entries) {
			if(file.isDirectory()) {
				this.writeFiles(new StringBuilder(parentname).append(file.getName()).append("/").toString(), file.listFiles());
			}else if(file.isFile()) {
				if(file.length() > Integer.MAX_VALUE) {
					System.out.println(new StringBuilder("File too big:").append(file.getPath()).toString());
					continue;
				}
				byte[] data = null;
				try(final FileInputStream fis = new FileInputStream(file)) {
					data = new byte[(int) file.length()];
					fis.readNBytes(data, 0, data.length);
				}catch(final Throwable t) {
					System.out.println(new StringBuilder("Couldn't read ")
							.append(file.getPath())
							.append(".")
							.toString());
					continue;
				}
				// Only the putFile call is timed, not the read from disk.
				final long start = System.nanoTime();
				final boolean result = current.putFile(new StringBuilder(parentname)
						.append(file.getName())
						.toString(), data);
				final long took = System.nanoTime() - start;
				this.filesWritten++;
				// Once filesWritten reaches 20000, every further file prints the cache size and
				// checks it. The counter is reset only when a flush runs, so while the cache stays
				// below the limit the check repeats for each file.
				if(this.filesWritten >= 20000) {
					int cache = current.getApproxMemoryCacheSize();
					// Integer division by 1024 drops the remainder before dividing by 1024.0, so
					// 300,000,000 bytes gives 292968 and then about 286.1 MB.
					System.out.println(new StringBuilder("Written ")
							.append(this.filesWritten)
							.append(" files, memory cache size:")
							.append(cache / 1024 / 1024.0)
							.append(" MB.")
							.toString());
					// 256 * 1024 * 1024 is 268,435,456 bytes and still fits in an int; reaching it
					// flushes the file system and then requests garbage collection ten times.
					if(cache >= 256 * 1024 * 1024) {
						System.out.println("Memory cache more than 256mb, performing flush...");
						final long flushStart = System.nanoTime();
						final boolean flushResult = current.flush();
						final long flushtook = System.nanoTime() - flushStart;
						System.out.println(new StringBuilder("Flush took ")
								.append(flushtook / 1000000d)
								.append(" ms, success:")
								.append(flushResult)
								.append(", performing deep gc...")
								.toString());
						for(int i = 0;i < 10;i++) {
							System.gc();
						}
						System.out.println("Done...");
						this.filesWritten = 0;
					}
				}
				System.out.println(new StringBuilder("adding ")
						.append(parentname)
						.append(file.getName())
						.append(" took ")
						.append(took / 1000000d)
						.append(" ms , success:").append(result).toString());
			}
		}
	}
	/**
	 * incrementor numbers the test1 files; filesWritten counts files stored by writeFiles since
	 * the last reset, which happens after a cache flush or at the end of writedir.
	 */
	private int incrementor = 0;
	private int filesWritten = 0;
	/**
	 * Shows a folder-only open dialog starting in the working directory. Cancel returns null
	 * quietly; a pick that is not an existing folder shows an error box and also returns null.
	 * Removing the default filters leaves only the folder view filter in the list.
	 */
	private File selectFolder(){
		final JFileChooser chooser = new JFileChooser(new File("./").getPath());
		chooser.setDialogTitle("Open folder");
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		for(final FileFilter filter : chooser.getChoosableFileFilters()){
			chooser.removeChoosableFileFilter(filter);
		}
		chooser.setFileFilter(getDirectoryViewFilter("Any folder"));
		final int option = chooser.showOpenDialog(null);
		if(option != JFileChooser.APPROVE_OPTION){
			return null;
		}
		final FileFilter checkFilter = getDirectoryCheckFilter("...");
		if((null != chooser.getSelectedFile()) && checkFilter.accept(chooser.getSelectedFile())){
			return chooser.getSelectedFile();
		}else{
			JOptionPane.showMessageDialog(null, "Invalid folder selected.", "Open folder", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	/**
	 * Shows a file-only open dialog and, when an existing regular file is chosen, reads it whole
	 * and returns {File, byte[]}, the order in which the write command casts them. Cancel returns
	 * null quietly; a rejected pick or a read error shows an error box and returns null.
	 */
	private Object[] readFile(){
		final JFileChooser chooser = new JFileChooser(new File("./").getPath());
		chooser.setDialogTitle("Open file");
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		for(final FileFilter filter : chooser.getChoosableFileFilters()){
			chooser.removeChoosableFileFilter(filter);
		}
		chooser.setFileFilter(getViewFilter("Any file"));
		final int result = chooser.showOpenDialog(null);
		if(result != JFileChooser.APPROVE_OPTION){
			return null;
		}
		final FileFilter checkFilter = getOpenCheckFilter("...");
		if((null != chooser.getSelectedFile()) && checkFilter.accept(chooser.getSelectedFile())){
			try(final FileInputStream fis = new FileInputStream(chooser.getSelectedFile())) {
				final byte[] buffer = new byte[(int)chooser.getSelectedFile().length()];
				fis.readNBytes(buffer, 0, buffer.length);
				return new Object[]{chooser.getSelectedFile(), buffer};
			}catch(final Throwable tr) {
				JOptionPane.showMessageDialog(null, "An error occured while reading file.", "Open file", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}else{
			JOptionPane.showMessageDialog(null, "Invalid file selected.", "Open file", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	/**
	 * Shows a save dialog and writes data to the chosen path, creating or overwriting it. Cancel
	 * does nothing; a write error or a rejected pick shows an error box.
	 */
	private void saveFile(final byte[] data){
		final JFileChooser chooser = new JFileChooser(new File("./").getPath());
		chooser.setDialogTitle("Save file");
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		for(final FileFilter filter : chooser.getChoosableFileFilters()){
			chooser.removeChoosableFileFilter(filter);
		}
		chooser.setFileFilter(getViewFilter("Any files"));
		final int result = chooser.showSaveDialog(null);
		if(result != JFileChooser.APPROVE_OPTION){
			return;
		}
		final FileFilter checkFilter = getSaveCheckFilter("...");
		if((null != chooser.getSelectedFile()) && checkFilter.accept(chooser.getSelectedFile())){
			try(final FileOutputStream fos = new FileOutputStream(chooser.getSelectedFile())) {
				fos.write(data, 0, data.length);
			}catch(final Throwable t) {
				JOptionPane.showMessageDialog(null, "An error occured while saving folder.", "Save file", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}else{
			JOptionPane.showMessageDialog(null, "Invalid file selected.", "Save file", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	/**
	 * View filters only decide what the dialog lists, and they keep folders so the user can move
	 * through them. The check filters below are applied again to the final pick, because the
	 * dialog can return a typed path that the view filter never saw.
	 */
	private FileFilter getViewFilter(final String description){
		return new FileFilter() {
			public boolean accept(final File f) {
				if(f.isFile() || f.isDirectory()){
					return true;
				}
				return false;
			}
			public String getDescription() {
				return description;
			}
		};
	}
	/**
	 * Lists only folders, for the folder picker.
	 */
	private FileFilter getDirectoryViewFilter(final String description){
		return new FileFilter() {
			public boolean accept(final File f) {
				if(f.isDirectory()){
					return true;
				}
				return false;
			}
			public String getDescription() {
				return description;
			}
		};
	}
	/**
	 * Accepts a pick only if it is an existing folder.
	 */
	private FileFilter getDirectoryCheckFilter(final String description){
		return new FileFilter() {
			public boolean accept(final File f) {
				if(f.isDirectory() && f.exists()){
					return true;
				}
				return false;
			}
			public String getDescription() {
				return description;
			}
		};
	}
	/**
	 * Accepts only an existing regular file, for readFile.
	 */
	private FileFilter getOpenCheckFilter(final String description){
		return new FileFilter() {
			public boolean accept(final File f) {
				if(!f.isDirectory() && f.isFile() && f.exists()){
					return true;
				}
				return false;
			}
			public String getDescription() {
				return description;
			}
		};
	}
	/**
	 * Accepts a path that is not a folder and is either an existing regular file, which gets
	 * overwritten, or not yet present. A new name typed inside an existing folder passes, while an
	 * existing folder fails.
	 */
	private FileFilter getSaveCheckFilter(final String description){
		return new FileFilter() {
			public boolean accept(final File f) {
				if(!f.isDirectory() && (f.isFile() || !f.exists())){
					return true;
				}
				return false;
			}
			public String getDescription() {
				return description;
			}
		};
	}
}
