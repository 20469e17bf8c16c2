/*
 * Runs the text console in-process against a temporary store and checks its printed replies to
 * each command. The console helper swaps System.in, System.out and System.err, feeds in the typed
 * lines, and lets a daemon thread answer each file dialog in turn. Because of that, picks must be
 * given in the order the commands open their choosers. Output is checked by substring, or reduced
 * by results to the values of its Result lines, while store and file prepare the inputs
 * beforehand.
 */
package talderio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives Console.main with typed lines. Commands with file dialogs need a display (xvfb-run).
 */
public class ConsoleTest {
	/**
	 * Each test gets a fresh folder, so location names a store that does not exist until the test
	 * creates it.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the console on the given lines; each file in picks is chosen, in turn, in the next
	 * JFileChooser that shows. Returns what was printed to System.out and System.err.
	 */
	private String console(final String lines, final File... picks) throws Throwable {
		// The original streams are kept so the finally block can put them back even when
		// Console.main throws; otherwise later tests would print into this test's buffer.
		final InputStream in = System.in;
		final PrintStream out = System.out;
		final PrintStream err = System.err;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The helper polls every 50 ms because a chooser only appears once Console.main reaches
		// the command that opens it. Any exception, including the interrupt sent when main
		// returns, ends the helper quietly, and unused picks are dropped.
		final Thread helper = new Thread(() -> {
			try {
				for (final File pick : picks) {
					JFileChooser chooser = null;
					while ((chooser = showingChooser()) == null) {
						Thread.sleep(50);
					}
					final JFileChooser found = chooser;
					// Swing components are touched only on the event dispatch thread, and
					// approving the selection hands the pick back to the waiting console command.
					SwingUtilities.invokeAndWait(() -> {
						found.setSelectedFile(pick);
						found.approveSelection();
					});
				}
			} catch (final Exception stopped) {
			}
		});
		// A daemon thread cannot keep the JVM alive if a pick is never consumed.
		helper.setDaemon(true);
		helper.start();
		try {
			System.setIn(new ByteArrayInputStream(lines.getBytes()));
			// Both streams share one autoflushing buffer, so errors and normal replies appear
			// interleaved in the order they were printed.
			System.setOut(new PrintStream(printed, true));
			System.setErr(new PrintStream(printed, true));
			Console.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
			// Stops a helper that is still waiting for a chooser that never showed.
			helper.interrupt();
		}
		return printed.toString();
	}

	/**
	 * Finds the file chooser of a visible dialog by looking only at direct children of each
	 * dialog's content pane, and returns null while none is showing.
	 */
	private static JFileChooser showingChooser() {
		for (final Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog) {
				for (final Component component : ((JDialog) window).getContentPane().getComponents()) {
					if (component instanceof JFileChooser) {
						return (JFileChooser) component;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The true or false of each "Result: " line, in order.
	 */
	private static String results(final String printed) {
		final StringBuilder results = new StringBuilder();
		// Each line such as "Result: true, x" contributes the text between the prefix and the
		// first comma, so a Result line needs a comma. For example, lines "Result: true, x" and
		// "Result: false, y" give "true false", and no Result lines give the empty string.
		for (final String line : printed.split("\n")) {
			if (line.startsWith("Result: ")) {
				results.append(line, 8, line.indexOf(',')).append(' ');
			}
		}
		return results.toString().trim();
	}

	private String location() {
		// The store's own files are derived from this path; create writes location plus ".data".
		return new File(tmp.getRoot(), "fs").getPath();
	}

	/**
	 * Creates a closed file system holding each name with its own name as content.
	 */
	private String store(final String... names) throws Throwable {
		// Builds the store through the library directly, so console tests exercise only the
		// command under test; with no names it gives an empty store.
		final TaldeRio fs = TaldeRio.create(location());
		for (final String name : names) {
			fs.putFile(name, name.getBytes());
		}
		fs.close();
		return location();
	}

	private File file(final String name, final byte[] data) throws Throwable {
		final File file = new File(tmp.getRoot(), name);
		// Creates parent folders so that nested names such as in/note.txt can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void create() throws Throwable {
		// The second create on the same location must fail with Already exists rather than
		// overwrite the store.
		final String printed = console("create " + location() + "\nclose\ncreate " + location() + "\n");
		assertTrue(printed.contains("Commands:"));
		assertTrue(printed.contains("Done, took:"));
		// 30720 bytes is three sectors of 10240 bytes for a freshly created, empty store.
		assertEquals(3 * 10240, new File(location() + ".data").length());
		assertTrue(printed.contains("Already exists"));
	}

	@Test
	public void open() throws Throwable {
		// Appending x names a store that was never created, so the second open reports Bad
		// location.
		final String printed = console("open " + store("a") + "\nexists a\nclose\nopen " + location() + "x\n");
		assertEquals("true", results(printed));
		assertTrue(printed.contains("Bad location"));
	}

	@Test
	public void close() throws Throwable {
		// The first close runs with nothing open, and the later count runs after a successful
		// close.
		final String printed = console("close\nopen " + store() + "\nclose\ncount\n");
		assertTrue(printed.contains("No file system is opened."));
		assertTrue(printed.contains("Please open file system first."));
	}

	@Test
	public void flush() throws Throwable {
		// The first console never closes the file system, so only flush can have stored the file.
		assertEquals("true", results(console("create " + location() + "\nwrite\nflush\n", file("a.txt", new byte[] { 1 }))));
		assertEquals("true", results(console("open " + location() + "\nexists a.txt\n")));
	}

	@Test
	public void gc() throws Throwable {
		// gc needs no open store.
		assertTrue(console("gc\n").contains("Done, took:"));
	}

	@Test
	public void count() throws Throwable {
		// The single pick feeds the chooser opened by write.
		final String printed = console("count\ncreate " + location() + "\ncount\nwrite\ncount\n", file("a.txt", new byte[1]));
		assertTrue(printed.contains("Please open file system first."));
		// .index and .index_backup are not counted as files.
		assertTrue(printed.contains("Count: 0,"));
		assertTrue(printed.contains("Count: 1,"));
	}

	@Test
	public void list() throws Throwable {
		// Listing matches a prefix, so docs/ matches both nested names but not other.
		final String printed = console("open " + store("docs/a", "docs/b", "other") + "\nlist docs/\nlist .\n");
		assertTrue(printed.contains("docs/a\n"));
		assertTrue(printed.contains("docs/b\n"));
		assertFalse(printed.contains("other"));
		// Listing "." must not show the store's own index entries at the start of a line.
		assertFalse(printed.contains("\n.index"));
	}

	@Test
	public void listall() throws Throwable {
		final File saved = new File(tmp.getRoot(), "list.txt");
		// The pick is the file listall saves to; the names end with CRLF and are compared as a
		// set, so their order does not matter.
		console("open " + store("a", "b") + "\nlistall\n", saved);
		final String text = new String(Files.readAllBytes(saved.toPath()));
		assertTrue(text.endsWith("\r\n"));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(Arrays.asList(text.split("\r\n"))));
	}

	@Test
	public void exists() throws Throwable {
		assertEquals("true false", results(console("open " + store("a") + "\nexists a\nexists b\n")));
	}

	@Test
	public void delete() throws Throwable {
		assertEquals("true false false", results(console("open " + store("a") + "\ndelete a\nexists a\ndelete a\n")));
	}

	@Test
	public void read() throws Throwable {
		// 30000 bytes is more than two 10240-byte sectors, so the file spans three sectors; seed 2
		// makes the data repeatable.
		final byte[] data = new byte[30000];
		new Random(2).nextBytes(data);
		final File saved = new File(tmp.getRoot(), "saved.bin");
		// Picks are used in chooser order: big.bin answers write, and saved answers read big.bin,
		// while read none finds nothing and opens no chooser.
		final String printed = console("create " + location() + "\nwrite\nclose\nopen " + location() + "\nread big.bin\nread none\n", file("big.bin", data), saved);
		assertTrue(printed.contains("Found: false"));
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void write() throws Throwable {
		final String printed = console("create " + location() + "\nwrite\nexists note.txt\n", file("in/note.txt", "hi".getBytes()));
		assertTrue(printed.contains("Success: true"));
		assertEquals("true", results(printed));
	}

	@Test
	public void writedir() throws Throwable {
		file("docs/a.txt", new byte[] { 1 });
		file("docs/sub/b.txt", new byte[] { 2 });
		// Picking the docs folder stores every file beneath it under a name that starts with docs/
		// and keeps subfolders such as sub/.
		final String printed = console("create " + location() + "\nwritedir\nlist docs/\n", new File(tmp.getRoot(), "docs"));
		// Newlines on both sides make these whole listed lines rather than parts of longer names.
		assertTrue(printed.contains("\ndocs/a.txt\n"));
		assertTrue(printed.contains("\ndocs/sub/b.txt\n"));
	}

	@Test
	public void diagnostic() throws Throwable {
		final String printed = console("open " + store("a") + "\ndelete a\ndiagnostic a\n");
		// Deleting adds a version, so a has two: the original at sector 10 with its crc, and the
		// deletion with start sector 0 and crc 0.
		assertTrue(printed.contains("Information for:a, versions:2"));
		assertTrue(printed.contains(", start sector:10, crc:"));
		assertTrue(printed.contains(", start sector:0, crc:0"));
	}

	@Test
	public void rollback() throws Throwable {
		store("a");
		// The target keeps the current milliseconds, so it is a whole second after the write and
		// a whole second before the delete.
		final long second = System.currentTimeMillis() / 1000 + 1;
		// Sleeps until the start of the second after the target. For example, at 12.300 s the
		// target second is 13 and the sleep lasts 1700 ms to 14.000 s, so the target reads 13 s,
		// the store was written before 12.300 s, and the delete comes after 14.000 s.
		Thread.sleep((second + 1) * 1000 - System.currentTimeMillis());
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(second * 1000);
		// Calendar.MONTH is zero-based, and the console is given that value as it stands.
		final String target = cal.get(Calendar.YEAR) + " " + cal.get(Calendar.MONTH) + " " + cal.get(Calendar.DAY_OF_MONTH) + " "
				+ cal.get(Calendar.HOUR_OF_DAY) + " " + cal.get(Calendar.MINUTE) + " " + cal.get(Calendar.SECOND);
		// rollback 2026 1 has too few fields and prints Bad syntax. The second rollback reports
		// Done, result:true, which results skips because it is not a Result line.
		final String printed = console("open " + location() + "\ndelete a\nrollback 2026 1\nrollback " + target + "\nexists a\n");
		assertTrue(printed.contains("Bad syntax."));
		assertTrue(printed.contains("Done, result:true"));
		// The two Result values come from the delete and from the exists after the rollback.
		assertEquals("true true", results(printed));
	}

	@Test
	public void exit() throws Throwable {
		// Runs in a child JVM so that whatever exit does to its process cannot end the test run;
		// stderr is merged into stdout.
		final Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "talderio.Console").redirectErrorStream(true).start();
		// Closing the stream ends the child's stdin after both lines; count comes after exit and
		// must never be answered.
		try (OutputStream typed = child.getOutputStream()) {
			typed.write("exit\ncount\n".getBytes());
		}
		// Reads until the child closes its output, then checks that it ended with status 0.
		final String printed = new String(child.getInputStream().readAllBytes());
		assertEquals(0, child.waitFor());
		assertTrue(printed.contains("Terminating..."));
		assertFalse(printed.contains("Please open file system first."));
	}

	@Test
	public void unknownCommand() throws Throwable {
		assertTrue(console("hello\n").contains("Unknown command:hello"));
	}
}
