package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Test harness: starts MQQReader in MicroEmulator's headless device inside the test JVM and drives MainCanvas. */
final class Emulator {
	/**
	 * The negative key codes the canvas gets for soft keys and directions; press() hands them
	 * straight to keyPressed and keyReleased.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/** the emulator's home folder; its file root c/ is {@link #root} */
	static File home, root;
	/** the stub server's data folder (feedback.log, report.log), when started */
	static File serverData;
	private static Process server;
	private static ProcessBuilder serverBuilder;
	private static boolean started;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet once per JVM (surefire forks a JVM per test class) and waits for the home screen. */
	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Set before prepare and launch, so a start that threw is never tried again in this JVM.
		started = true;
		prepare();
		launch();
	}

	/** Makes the home folder and its file root, for a test that puts files there before {@link #launch()}. */
	static void prepare() throws Exception {
		// The temp folder is made only once, so files a test writes under root before launch stay
		// where the emulator will look.
		if (home == null) {
			home = Files.createTempDirectory("qqreader").toFile();
			root = new File(home, ".microemulator/filesystem/c");
			root.mkdirs();
		}
	}

	static void launch() throws Exception {
		started = true;
		// Must come before Headless.main: the emulator's file root c/ is looked up under
		// user.home, which prepare laid out.
		System.setProperty("user.home", home.getPath());
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--impl",
				"org.microemu.cldc.file.FileSystem", "--impl", "SmsOutbox", "com.tencent.mqqreader.MQQReader" });
		waitFor("home screen", new Condition() {
			public boolean holds() {
				return MainCanvas.initStep >= MainCanvas.initStepCount;
			}
		});
		paint();
		java.lang.reflect.Field notice = MainCanvas.class.getDeclaredField("showingNotice");
		notice.setAccessible(true);
		if (notice.getBoolean(null)) {
			press(RIGHT_SOFT); // the first run's permission notice, when a paint came during init: 跳过
		}
	}

	/** Starts the book server's stand-in (stubs/BookServer.java) on a free port and points the program at it, then the MIDlet. */
	static synchronized void startWithServer(String... serverArgs) throws Exception {
		prepare();
		int port;
		// Binding port 0 and closing again yields a port free at that moment, which the server
		// process then binds.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		serverData = new File(home, "server");
		String[] cmd = new String[4 + serverArgs.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "stubs/BookServer.java";
		cmd[2] = "" + port;
		cmd[3] = serverData.getPath();
		System.arraycopy(serverArgs, 0, cmd, 4, serverArgs.length);
		// The builder is kept so serverUp can start the same command, with the same port and data
		// folder, again.
		server = (serverBuilder = new ProcessBuilder(cmd).inheritIO()).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.destroy();
			}
		});
		// Polls for up to 30 s until the server accepts a connection, so the program's first
		// request cannot be refused.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				new java.net.Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Set before start(), so a MIDlet launched here reaches the stub both as gateway and as
		// the JVM's HTTP proxy.
		System.setProperty("reader.gateway", "127.0.0.1:" + port);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		start();
	}

	/** Stops the stub server (connections are then refused) or, with {@code up}, starts it again on its port. */
	static void serverUp(boolean up) throws Exception {
		if (!up) {
			server.destroy();
			server.waitFor();
			return;
		}
		server = serverBuilder.start();
		// Index 2 of the command is the port that startWithServer put there.
		final int port = Integer.parseInt(serverBuilder.command().get(2));
		waitFor("the server", () -> {
			try {
				new java.net.Socket("127.0.0.1", port).close();
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
	}

	/** Freezes the stub server's process (requests then hang, as on a stalled network) or lets it go on. */
	static void stall(boolean on) throws Exception {
		// Process.pid is looked up by reflection; the -STOP and -CONT signals need the system's
		// kill command.
		long pid = (Long) Process.class.getMethod("pid").invoke(server);
		new ProcessBuilder("kill", on ? "-STOP" : "-CONT", "" + pid).start().waitFor();
	}

	/** Writes a file under the emulator's file root c/. */
	static File file(String path, byte[] content) throws Exception {
		prepare();
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f;
	}

	/** A tap on the screen at (x, y), then a pause and a repaint. */
	static void tap(int x, int y) throws Exception {
		MainCanvas.getInstance().pointerPressed(x, y);
		Thread.sleep(250);
		paint();
	}

	/** Key presses, each followed by a pause for the main loop to take it, and a repaint. */
	static void press(int... keyCodes) throws Exception {
		MainCanvas c = MainCanvas.getInstance();
		java.lang.reflect.Field pending = MainCanvas.class.getDeclaredField("pendingKey");
		java.lang.reflect.Field lock = MainCanvas.class.getDeclaredField("lock");
		pending.setAccessible(true);
		lock.setAccessible(true);
		for (int i = 0; i < keyCodes.length; i++) {
			c.keyPressed(keyCodes[i]);
			c.keyReleased(keyCodes[i]);
			// the main loop keeps one waiting key: let it take this one and handle it before the next
			for (int t = 0; t < 60 && pending.getInt(c) == keyCodes[i]; t++) {
				Thread.sleep(50);
			}
			// Empty on purpose: it blocks until the main loop lets go of its lock, so the key's
			// handling has ended.
			synchronized (lock.get(null)) {
			}
			Thread.sleep(150);
			paint();
		}
	}

	/** The headless device draws nothing: paint the canvas off screen, as a phone's display would. */
	static void paint() {
		MainCanvas c = MainCanvas.getInstance();
		// Before init ends nothing is painted.
		if (MainCanvas.initStep < MainCanvas.initStepCount) {
			return; // the splash waits for nothing here: the first-run notice is tried in the window
		}
		// An off-screen image the size of the screen stands in for the display.
		c.paint(javax.microedition.lcdui.Image.createImage(c.getScreenWidth(), c.getScreenHeight()).getGraphics());
	}

	/** On the Form or List the program shows, picks the row labelled {@code row} (a List) or types {@code row} into its first field (a Form; null keeps either) and chooses the command {@code label}, as the phone's soft keys would. */
	static void command(final String row, String label) throws Exception {
		waitFor("a Form or List", new Condition() {
			public boolean holds() {
				javax.microedition.lcdui.Displayable d = com.tencent.mqqreader.MQQReader.display.getCurrent();
				return d != null && !(d instanceof MainCanvas);
			}
		});
		javax.microedition.lcdui.Displayable d = com.tencent.mqqreader.MQQReader.display.getCurrent();
		if (row != null && d instanceof javax.microedition.lcdui.Form) { // a Form: row is the text typed into its first field
			((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) d).get(0)).setString(row);
		} else if (row != null) {
			javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
			for (int i = 0; i < list.size(); i++) {
				if (list.getString(i).equals(row)) {
					list.setSelectedIndex(i, true);
				}
			}
		}
		// getCommands is not public, hence getDeclaredMethod and setAccessible.
		java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		java.util.Vector cmds = (java.util.Vector) m.invoke(d);
		if (d instanceof javax.microedition.lcdui.List) { // a List's select command is kept apart
			java.lang.reflect.Field f = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
			f.setAccessible(true);
			// Cloned so adding the select command leaves the List's own command vector unchanged.
			cmds = (java.util.Vector) cmds.clone();
			if (f.get(d) != null) {
				cmds.addElement(f.get(d));
			}
		}
		m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		for (int i = 0; i < cmds.size(); i++) {
			javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) cmds.elementAt(i);
			// The first command with this label is chosen; if no label matches, an AssertionError
			// is thrown below.
			if (c.getLabel().equals(label)) {
				((javax.microedition.lcdui.CommandListener) m.invoke(d)).commandAction(c, d);
				Thread.sleep(250);
				paint();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** The text of a toast, MessageBox or TextPanel (its wrapped lines joined), null for none. */
	static String text(Component widget) throws Exception {
		if (widget == null) {
			return null;
		}
		// The wrapped lines are joined with no separator, so the result matches the text as given.
		return String.join("", (String[]) get(widget, "lines"));
	}

	/** A field of the program's own state, private ones too. */
	static Object get(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void waitFor(String what, Condition c) throws Exception {
		// Gives up after 20 s and repaints between polls as a display would.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
			paint();
		}
	}
}
