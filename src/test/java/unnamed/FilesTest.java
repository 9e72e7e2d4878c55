/*
 * Drives the phone's Files panel end to end against a local server. start() creates two accounts,
 * fills a computer folder and each user's files space, and points MicroEmulator's file storage at
 * a temp directory. It then has bob share his photos folder with ann over a raw Peer and logs the
 * phone in as ann. The tests run in name order and share that state: b ends on the roots list that
 * c opens from, and c deletes notes.txt on the server. Helpers read the visible rows, move the
 * selection with key presses and collect the viewer's text, while d checks the frame reader, gzip
 * inflater, growable buffer and image decoder directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Server;

/** The Files panel against the stand-in's files service, with MicroEmulator's file system as the phone's storage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesTest {

	static final String ANN = "ann@chat.example";
	static final String BOB = "bob@chat.example";
	/**
	 * Set once in start() and shared by every test, which is why the tests depend on their fixed
	 * name order.
	 */
	static Server server;
	static MORANGE app;
	static FileBrowser files;
	/**
	 * Temp directory set as user.home, so files the phone saves land under its .microemulator
	 * folder.
	 */
	static File phoneHome;

	@BeforeClass
	public static void start() throws Exception {
		// Both accounts use the password secret; ann is the phone's user and bob only shares a
		// folder.
		server = Phone.server();
		server.operator("adduser " + ANN + " secret");
		server.operator("adduser " + BOB + " secret");
		// The computer folder holds an empty report.doc and an 8 by 40 PNG, so a decoded height of
		// 40 cannot be mistaken for the width.
		File computer = Files.createTempDirectory("computer").toFile();
		new File(computer, "report.doc").createNewFile();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				new File(computer, "pic.png"));
		server.setComputerFolder(computer);
		// ann's space gets notes.txt and docs/plan.txt; bob's gets photos/cat.png and
		// private/diary.txt, and only photos is shared below, so private is not expected among
		// ann's roots.
		server.data().writeBytes("files/" + ANN + "/notes.txt", "hello from the space".getBytes("UTF-8"));
		server.data().writeBytes("files/" + ANN + "/docs/plan.txt", "step one".getBytes("UTF-8"));
		server.data().writeBytes("files/" + BOB + "/photos/cat.png", new byte[] { 1 });
		server.data().writeBytes("files/" + BOB + "/private/diary.txt", "secret".getBytes("UTF-8"));
		// MicroEmulator's jsr-75 file system keeps the phone's roots under user.home
		phoneHome = Files.createTempDirectory("phone").toFile();
		// Set before Phone.start so the file system the emulator loads keeps its roots in the temp
		// directory.
		System.setProperty("user.home", phoneHome.getPath());
		app = Phone.start(new String[] { "--impl", "org.microemu.cldc.file.FileSystem" });
		ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
		files = FileBrowser.getInstance();
		// bob shares a folder with ann, as his client would
		Peer bob = Peer.login(BOB, "secret");
		// The ln request with bob's backslash path and ann's id has to answer mode 0; this share
		// is what puts photos among ann's roots.
		assertEquals(0, request(bob, "ln", BOB + "\\photos", ANN).mode);
		bob.close();
		// The phone logs in with the short name ann, and the tests only begin once state 1 has
		// been reached.
		Phone.login("ann", "secret");
		Phone.awaitState(1);
	}

	/**
	 * Sends one file command to SERVER on the Files channel with one argument, or two when arg2 is
	 * not null, and parses the next packet received on that channel as the reply; replies are
	 * matched only by channel, so one request is answered before another is sent.
	 */
	static FileRequestPacket request(Peer peer, String command, String arg1, String arg2) throws Exception {
		Vector args = new Vector();
		args.addElement(arg1);
		if (arg2 != null) args.addElement(arg2);
		peer.send("SERVER", FileBrowser.CHANNEL, (byte) 0, "1", new FileRequestPacket((byte) 0, command, args));
		return new FileRequestPacket(peer.receive(FileBrowser.CHANNEL));
	}

	/** The names of the rows the Files screen shows. */
	static String names() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < files.visibleItems.size(); i++)
			sb.append(i > 0 ? "," : "").append(((FileEntry) files.visibleItems.elementAt(i)).getText(1));
		return sb.toString();
	}

	/**
	 * Polls until the rows equal expected; if waitFor gives up with an AssertionError, one more
	 * assertEquals makes the failure show the expected and the actual lists.
	 */
	static void awaitNames(final String expected) throws Exception {
		try {
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return names().equals(expected);
				}
			});
		} catch (AssertionError e) {
			assertEquals(expected, names());
		}
	}

	/** Moves the selection to the row with this name and presses Fire. */
	static void open(String name) {
		// Presses UP once per row to bring the selection to the top, then DOWN once per row before
		// the named one, e.g. photos in space,C:,photos takes two DOWNs; a name not listed runs
		// past the array and throws.
		for (int i = 0; i < files.visibleItems.size(); i++) Phone.key(Canvas.UP);
		String[] rows = names().split(",");
		for (int i = 0; !rows[i].equals(name); i++) Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
	}

	/** The text of the viewer once it shows everything it got. */
	static String viewerText(final AppController viewer) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return viewer.getPendingCount() == 0;
			}
		});
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < viewer.lines.size(); i++) {
			Object line = viewer.lines.elementAt(i);
			if (line instanceof IconFrame) sb.append("[image]|");
			else if (line instanceof Segment && ((Segment) line).text != null)
				sb.append(((Segment) line).text.substring(((Segment) line).start, ((Segment) line).end)).append('|');
		}
		return sb.toString();
	}

	@Test
	public void a_rootsLoadAfterLoginAndTheComputerRootFollowsItsOnlineState() throws Exception {
		String space = Phone.text("MOSPACE");
		awaitNames(space + ",C:,photos");
		// Column 2 of each root row holds its subtitle: the user's space, the computer, then who
		// shared the folder.
		assertEquals(Phone.text("YOUR_MORANGE_SPACE"), ((FileEntry) files.visibleItems.elementAt(0)).getText(2));
		assertEquals(Phone.text("YOUR_COMPUTER"), ((FileEntry) files.visibleItems.elementAt(1)).getText(2));
		assertEquals(Phone.text("SHARED_BY") + " " + BOB, ((FileEntry) files.visibleItems.elementAt(2)).getText(2));
		// the contacts sync's own entry tells when the computer goes offline and online
		server.operator("computer " + ANN + " off");
		// Only the C: row drops out while the computer is off; the space and the share stay.
		awaitNames(space + ",photos");
		server.operator("computer " + ANN + " on");
		awaitNames(space + ",C:,photos");
		// offline, the main menu's Files panel has no roots; online again, they are back
		MainMenu menu = app.mainMenu;
		// Selecting the Files panel's entry makes GO_OFFLINE and the empty-list check apply to it.
		menu.selectItem(menu.items.indexOf(files));
		Phone.command(Phone.text("GO_OFFLINE"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				// Offline, the first row shown is the empty-list text.
				return Phone.text("NO_ITEM_IN_LIST").equals(Phone.rows().elementAt(0));
			}
		});
		Phone.command(Phone.text("GO_ONLINE"));
		awaitNames(space + ",C:,photos");
	}

	@Test
	public void b_browseIntoFoldersAndBackUp() throws Exception {
		// the first row of the main menu's Files panel is the user's space
		MainMenu menu = app.mainMenu;
		menu.selectItem(menu.items.indexOf(files));
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(files);
		// Inside a folder the list starts with .. and shows the subfolder before the file.
		awaitNames("..,docs,notes.txt");
		open("docs");
		awaitNames("..,plan.txt");
		// listTitle follows the folder that is open.
		assertEquals("docs", files.listTitle);
		open("..");
		awaitNames("..,docs,notes.txt");
		open("..");
		awaitNames(Phone.text("MOSPACE") + ",C:,photos");
		open("C:");
		// The computer folder shows the two files made in start().
		awaitNames("..,pic.png,report.doc");
		open("..");
		open("photos");
		// photos lists bob's cat.png; the last .. returns to the roots list for test c.
		awaitNames("..,cat.png");
		open("..");
	}

	@Test
	public void c_openAFileShowsItAndSavesItOnThePhoneAMissingOneShowsItsStatus() throws Exception {
		open(Phone.text("MOSPACE"));
		awaitNames("..,docs,notes.txt");
		open("notes.txt");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() instanceof AppController;
			}
		});
		AppController viewer = (AppController) Phone.screen();
		// The viewer shows the text, and a copy lands in c/morange under MicroEmulator's file
		// system in user.home.
		assertTrue(viewerText(viewer).startsWith("hello from the space|"));
		File saved = new File(phoneHome, ".microemulator/filesystem/c/morange/notes.txt");
		assertEquals("hello from the space", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(files);
		// a second copy gets a new name
		open("notes.txt");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() instanceof AppController;
			}
		});
		// Opening the same file again saves notes(1).txt next to the first copy instead of
		// replacing it.
		assertTrue(new File(phoneHome, ".microemulator/filesystem/c/morange/notes(1).txt").isFile());
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(files);
		// With the file gone from the server, the same row answers with the NOT_FOUND dialog
		// instead of a viewer.
		server.data().delete("files/" + ANN + "/notes.txt");
		open("notes.txt");
		Phone.awaitDialog("NOT_FOUND");
		Phone.button(Phone.text("OK"));
		// an image is shown as one
		open("..");
		open("C:");
		awaitNames("..,pic.png,report.doc");
		open("pic.png");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() instanceof AppController;
			}
		});
		// The PNG arrives as an IconFrame line, rendered as [image]|.
		assertTrue(viewerText((AppController) Phone.screen()).startsWith("[image]|"));
		Phone.command(Phone.text("BACK"));
	}

	@Test
	public void d_packedFileDataAndImagesDecode() throws Exception {
		// a frame's payload ends with -1, not with 0 or the next frame's bytes
		ProgressInputStream frame = new ProgressInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 1, 7, 0, 0 }));
		// After readHeader exactly one payload byte can be read; then both read forms return -1
		// although two bytes remain in the stream.
		frame.readHeader();
		assertEquals(1, frame.read(new byte[4]));
		assertEquals(-1, frame.read(new byte[4]));
		assertEquals(-1, frame.read());
		// gzip (Huffman codes only: a dynamic block) with an extra field (flag 4, two bytes after the 10-byte header)
		String text = "hello from the space, hello from the space again";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The anonymous subclass sets the inherited Deflater to HUFFMAN_ONLY before any data is
		// written.
		GZIPOutputStream gzip = new GZIPOutputStream(out) {{ def.setStrategy(Deflater.HUFFMAN_ONLY); }};
		gzip.write(text.getBytes("UTF-8"));
		gzip.close();
		// extra is packed plus four bytes: the 10-byte header is kept, byte 3 gets flag 4, bytes
		// 10 and 11 hold the length 2 low byte first, bytes 12 and 13 stay zero as the extra data,
		// and the rest moves to index 14.
		byte[] packed = out.toByteArray(), extra = new byte[packed.length + 4];
		System.arraycopy(packed, 0, extra, 0, 10);
		System.arraycopy(packed, 10, extra, 14, packed.length - 10);
		extra[3] |= 4;
		extra[10] = 2;
		GrowableByteBuffer data = GzipInflater.inflate(new ByteArrayInputStream(extra));
		assertEquals(text, new String(data.bytes, 0, data.length, "UTF-8"));
		// cut short, it is an error, not a shorter text
		try {
			// Dropping the last 12 bytes removes the 8-byte trailer and 4 bytes of compressed
			// data; inflate has to throw IOException, and fail() shows any text it returned
			// instead.
			data = GzipInflater.inflate(new ByteArrayInputStream(packed, 0, packed.length - 12));
			fail(new String(data.bytes, 0, data.length, "UTF-8"));
		} catch (IOException e) {
		}
		// a buffer that starts empty
		data = new GrowableByteBuffer(0);
		// Writing past the end grows a buffer of capacity 0, and length ends at 3, one past the
		// last index set.
		for (int i = 0; i < 3; i++) data.setByte(i, (byte) 'a');
		assertEquals("aaa", new String(data.bytes, 0, data.length));
		// an image partway into a buffer
		out.reset();
		// Three leading bytes make decodeJpeg honour offset 3 and length size minus 3; it decodes
		// this PNG, and a height of 40 shows width and height are not swapped.
		out.write(new byte[3]);
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		assertEquals(40, JpegLoader.decodeJpeg(out.toByteArray(), 3, out.size() - 3).getHeight());
	}
}
