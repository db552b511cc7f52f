package unnamed;

import java.io.File;
import java.nio.file.Files;

/** Test harness: starts MQQReader in MicroEmulator's headless device inside the test JVM and drives MainCanvas. */
final class Emulator {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static File home;
	private static boolean started;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet once per JVM (surefire forks a JVM per test class) and waits for the home screen. */
	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		home = Files.createTempDirectory("qqreader").toFile();
		new File(home, ".microemulator/filesystem/c").mkdirs();
		System.setProperty("user.home", home.getPath());
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.tencent.mqqreader.MQQReader" });
		waitFor("home screen", new Condition() {
			public boolean holds() {
				return MainCanvas.initStep >= MainCanvas.initStepCount;
			}
		});
	}

	/** A key press and release, then a pause for the main loop to take it, and a repaint. */
	static void press(int keyCode) throws Exception {
		MainCanvas.getInstance().keyPressed(keyCode);
		MainCanvas.getInstance().keyReleased(keyCode);
		Thread.sleep(250);
		paint();
	}

	/** The headless device draws nothing: paint the canvas off screen, as a phone's display would. */
	static void paint() {
		MainCanvas c = MainCanvas.getInstance();
		c.paint(javax.microedition.lcdui.Image.createImage(c.getScreenWidth(), c.getScreenHeight()).getGraphics());
	}

	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
