/*
 * Runs the reader as a MIDlet. On the first start it keeps static references to itself, its
 * Display and the shared MainCanvas, shows that canvas and runs it on its own thread. Pausing
 * saves the settings and the bookshelf. Destroying restores the saved skin and calls the context's
 * exit hook only once the canvas is running and has finished its init steps.
 */
package com.tencent.mqqreader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConfig;
import unnamed.AppContext;
import unnamed.BookshelfStore;
import unnamed.MainCanvas;

public class MQQReader extends MIDlet {

	public static MQQReader instance = null;
	public static Display display = null;
	public static MainCanvas viewController = null;

	/**
	 * startApp can run again after a pause, so the instance check keeps the canvas thread from
	 * being started twice.
	 */
	public void startApp() {
		// Only start once
		if (instance == null) {
			instance = this;
			display = Display.getDisplay(this);
			viewController = MainCanvas.getInstance();
			display.setCurrent(viewController);
			new Thread(viewController).start();
		}
	}

	public void pauseApp() {
		saveApp();
	}

	public void destroyApp(boolean unconditional) {
		// A negative savedSkin leaves the current skin as it is.
		if (AppConfig.savedSkin >= 0) {
			AppConfig.skin = AppConfig.savedSkin;
		}
		if (MainCanvas.running) {
			// Standard disposal
			if (MainCanvas.initStep >= MainCanvas.initStepCount)
				AppContext.getInstance().onExit();
		}
		instance = null;
	}

	public void saveApp() {
		// Each save has its own try, so a failing config save still lets the books be saved.
		try {
			AppConfig.save();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		try {
			BookshelfStore.saveAllBooks();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	public static void flashBacklight(int duration) {
		// if supported flash backlight
		try {
			display.flashBacklight(duration);
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
	}
}
