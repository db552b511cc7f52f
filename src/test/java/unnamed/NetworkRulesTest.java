package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The network rules under A4/E3 (GAPS.md §3.3, §8.3 #9, #11). A scripted answerer stands behind the JVM proxy while the
 * WAP gateway setting points at a closed port, so the run starts with the automatic switch to direct mode. The tests
 * run in name order: the switch needs the run's first request, the forced update ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkRulesTest {
	/**
	 * Vectors, because the server's handler thread and the test thread both touch these lists.
	 */
	static final List<String> seen = new Vector<String>();
	static final List<Object[]> answers = new Vector<Object[]>();
	/**
	 * While set, every request waits until it is counted down, so a test can hold a request open.
	 */
	static volatile CountDownLatch gate;

	@BeforeClass
	public static void start() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
				ex.getRequestBody().close();
				try {
					if (gate != null) {
						gate.await();
					}
				} catch (InterruptedException e) {
				}
				// An answer is {status, body, header name, header value, ...}. With none queued,
				// the server answers 200 "ok".
				Object[] a = answers.isEmpty() ? new Object[] { 200, "ok" } : answers.remove(0);
				for (int i = 2; i < a.length; i += 2) {
					ex.getResponseHeaders().add((String) a[i], (String) a[i + 1]);
				}
				byte[] body = ((String) a[1]).getBytes("UTF-8");
				// The length is the UTF-8 byte count of the body, not its char count.
				ex.sendResponseHeaders((Integer) a[0], body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// This port was bound and then closed, so connections to the gateway are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("reader.gateway", "127.0.0.1:" + closed.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Requests in direct mode reach the scripted server through the JVM proxy, each with an
		// absolute URL.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		Emulator.start();
	}

	static void answer(Object... a) {
		answers.add(a);
	}

	static void update(int type) {
		// The update_check header marks this answer as an update answer; without it, the answer
		// means no update.
		answer(200, "<datapage><data><cmd>update</cmd><update_type>" + type + "</update_type><update_intro>新版本" + type
				+ "</update_intro><update_url>http://books.example/qqreader.jad</update_url></data></datapage>", "update_check", "1");
	}

	static void checkForUpdates() throws Exception {
		Emulator.press(Emulator.LEFT_SOFT, '7', '2');
	}

	static void waitForToast(final String text) throws Exception {
		Emulator.waitFor(text, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return AppContext.toast.isVisible() && text.equals(Emulator.text(AppContext.toast));
			}
		});
	}

	static Widget waitForDialog() throws Exception {
		Emulator.waitFor("a dialog", new Emulator.Condition() {
			public boolean holds() {
				return AppContext.getInstance().dialog != null;
			}
		});
		return AppContext.getInstance().dialog;
	}

	static void waitForRequests(final int n) throws Exception {
		Emulator.waitFor(n + " requests", new Emulator.Condition() {
			public boolean holds() {
				return seen.size() >= n;
			}
		});
	}

	@Test
	public void a_aFailingGatewaySwitchesTheRunToDirectMode() throws Exception {
		update(0);
		checkForUpdates();
		waitForToast("当前版本为最新版");
		// set to the gateway, yet the URL came in absolute form: through the JVM proxy, i.e. direct mode
		assertEquals(HttpCommunicator.MODE_PROXY, AppConfig.connectionMode);
		// The first request that reached the proxy, after the gateway had failed.
		assertEquals("GET http://books.example/update/updateVersion.sc", seen.get(0));
		update(0);
		checkForUpdates();
		waitForRequests(2);
		assertEquals("GET http://books.example/update/updateVersion.sc", seen.get(1));
	}

	/** 检查更新: the right soft key cancels; answers 2 (optional: 确定/下一次) and "no update_check header" (no update). */
	@Test
	public void b_cancelAndTheUpdateAnswers() throws Exception {
		// Holds the next request so the progress bar can be seen and cancelled while it is
		// pending.
		gate = new CountDownLatch(1);
		update(2);
		int n = seen.size();
		checkForUpdates();
		waitForRequests(n + 1);
		assertTrue(ShelfCanvas.progressBar.isVisible());
		assertEquals("正在检查更新...", ShelfCanvas.progressBar.getText());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertFalse(ShelfCanvas.progressBar.isVisible());
		// The held request takes the update(2) answer, which is then dropped because it was
		// cancelled.
		gate.countDown();
		gate = null;
		answer(200, "<datapage><data><cmd>update</cmd></data></datapage>");
		checkForUpdates(); // queued behind the cancelled one, whose update answer is dropped
		waitForToast("当前版本为最新版");
		assertNull(AppContext.getInstance().dialog);
		update(2);
		checkForUpdates();
		Widget box = waitForDialog();
		assertEquals("新版本2", Emulator.text(box));
		assertEquals("确定", box.getLeftLabel());
		assertEquals("下一次", box.getRightLabel());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(AppContext.getInstance().dialog);
		// 下一次 leaves updateType at 0 and the MIDlet running.
		assertEquals(0, AppConfig.updateType);
		assertTrue(MainCanvas.running);
	}

	/** 301/302 are followed to Location; a WML answer (the carrier's fee page) three times, or an error status, fails. */
	@Test
	public void c_redirectsAndFailures() throws Exception {
		int n = seen.size();
		// The 302 answers request n; request n + 1 follows Location and takes update(0).
		answer(302, "moved", "Location", "http://books.example/update/new.sc");
		update(0);
		checkForUpdates();
		waitForToast("当前版本为最新版");
		assertEquals("GET http://books.example/update/new.sc", seen.get(n + 1));
		for (int i = 0; i < 3; i++) {
			answer(200, "<wml/>", "Content-Type", "text/vnd.wap.wml");
		}
		update(0); // not reached
		checkForUpdates();
		// n + 5: the redirected pair plus the three WML answers.
		waitForRequests(n + 5);
		Emulator.waitFor("the failure", new Emulator.Condition() {
			public boolean holds() {
				return !ShelfCanvas.progressBar.isVisible();
			}
		});
		// Drops the unreached update answer, so the next request gets the 500.
		answers.clear();
		answer(500, "error");
		Emulator.waitFor("no toast", new Emulator.Condition() {
			public boolean holds() {
				return !AppContext.toast.isVisible(); // it takes the keys
			}
		});
		Emulator.press('9'); // QQ书城 fetches its home page
		assertEquals("联网超时，请重试error code 500", Emulator.text(waitForDialog()));
		// Index n + 5 is the sixth request since n.
		assertEquals("GET http://books.example/index.sc", seen.get(n + 5));
		Emulator.press(Emulator.RIGHT_SOFT, '7');
		assertEquals(0, TabPanel.selectedTab);
	}

	/** The usage log goes in front of the next request once a run; a failed post keeps it (cleared only on success). */
	@Test
	public void d_theUsageLogIsKeptWhenItsPostFails() throws Exception {
		// Fills statLog, so a post goes in front of the next request.
		UserStatStore.getInstance().saveStats();
		String log = UserStatStore.statLog;
		int n = seen.size();
		answer(500, "error");
		update(0);
		checkForUpdates();
		waitForToast("当前版本为最新版");
		// The log's POST takes the 500. The update request only comes after it.
		assertEquals("POST http://books.example/report/recv_2.sc", seen.get(n));
		assertEquals("GET http://books.example/update/updateVersion.sc", seen.get(n + 1));
		assertEquals(log, UserStatStore.statLog);
	}

	/** At start the check runs by itself once a week has passed, only while 自动检查更新 is on. */
	@Test
	public void e_theWeeklyCheck() throws Exception {
		Field last = AppConfig.class.getDeclaredField("lastCheckTime");
		last.setAccessible(true);
		// Eight days ago, past the week.
		long weekAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
		last.setLong(null, weekAgo);
		AppConfig.autoUpdate = AppConfig2.off;
		// With 自动检查更新 off, nothing is due even after a week.
		AppConfig.checkWeekly();
		assertFalse(AppConfig.weeklyDue);
		AppConfig.autoUpdate = AppConfig2.on;
		int n = seen.size();
		update(0);
		AppConfig.checkWeekly();
		assertTrue(AppConfig.weeklyDue);
		waitForRequests(n + 1);
		assertEquals("GET http://books.example/update/updateVersion.sc", seen.get(n));
		// lastCheckTime moves past weekAgo once the check is done.
		Emulator.waitFor("the next week", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return last.getLong(null) > weekAgo;
			}
		});
	}

	/** A forced update (1): 立即升级 hands update_url to the phone and ends the MIDlet. */
	@Test
	public void z_aForcedUpdate() throws Exception {
		final List<String> messages = new Vector<String>();
		// The platform request shows up as an emulator message that carries update_url.
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.add(text);
			}
		});
		update(1);
		checkForUpdates();
		Widget box = waitForDialog();
		assertEquals("立即升级", box.getLeftLabel());
		assertEquals("退出", box.getRightLabel());
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor("the platform request", new Emulator.Condition() {
			public boolean holds() {
				return messages.toString().contains("http://books.example/qqreader.jad");
			}
		});
		assertFalse(MainCanvas.running);
	}
}
