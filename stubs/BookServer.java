/*
 * BookServer — a small working stand-in for QQ阅读's book server (http://books.example/), which can't be had.
 * It speaks the protocol the client code expects: markup pages built from the catalogue
 * in stubs/books/, search, chapter lists, ranged book files, read-online chapters, the update check, the feedback and
 * usage-report receivers (kept in files under the data folder, as is files.log: each book file asked for, with its
 * range), a sign-in stand-in and a billing stand-in that always answers unpaid. The client reaches it unchanged
 * through the JVM's HTTP proxy settings and the reader.gateway setting.
 *
 * Run: java stubs/BookServer.java PORT [DATA_DIR] [NEWEST_VERSION]   (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class BookServer {
	static final String BASE = "http://books.example/";
	static final int PER_PAGE = 2;

	static final class Book {
		String id, title, author, category, intro, encoding;
		int vipChapter;
		boolean gzip;
		List<String[]> chapters = new ArrayList<>(); // {title, text}
	}

	final Map<String, Book> books = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>(); // sid -> QQ number
	final File dataDir;
	final String newestVersion;
	int nextSid = 10001;

	BookServer(File booksDir, File dataDir, String newestVersion) throws IOException {
		this.dataDir = dataDir;
		this.newestVersion = newestVersion;
		dataDir.mkdirs();
		for (String line : Files.readAllLines(new File(booksDir, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\\|");
			Book b = new Book();
			b.id = f[0]; b.title = f[1]; b.author = f[2]; b.category = f[3]; b.intro = f[4]; b.encoding = f[5];
			b.vipChapter = Integer.parseInt(f[6]);
			b.gzip = "1".equals(f[7]);
			String[] chapter = null;
			StringBuilder text = new StringBuilder();
			for (String t : Files.readAllLines(new File(booksDir, b.id + ".txt").toPath(), StandardCharsets.UTF_8)) {
				if (t.matches("第\\d+章.*")) {
					if (chapter != null) { chapter[1] = text.toString(); b.chapters.add(chapter); }
					chapter = new String[] { t, null };
					text = new StringBuilder();
				}
				text.append(t).append("\r\n");
			}
			if (chapter != null) { chapter[1] = text.toString(); b.chapters.add(chapter); }
			books.put(b.id, b);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File booksDir = new File(System.getProperty("books.dir", "stubs/books"));
		BookServer s = new BookServer(booksDir, new File(args.length > 1 ? args[1] : "run/server"), args.length > 2 ? args[2] : null);
		s.start(port);
		System.out.println("BookServer on 127.0.0.1:" + port);
	}

	HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		server.start();
		return server;
	}

	// ---- routing ----

	void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getRawPath();
		Map<String, String> q = parseQuery(uri.getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		System.out.println(ex.getRequestMethod() + " " + uri);
		// 会话: 已知的 sid 登录中, 未知的 sid 结束会话; 计费替身: 永远不是 VIP
		String sid = ex.getRequestHeaders().getFirst("sid");
		if (sid != null && sid.length() > 0) {
			String qq = sessions.get(sid);
			ex.getResponseHeaders().add("isLogin", qq != null ? "1" : "0");
			// Every request that carries a sid gets isVip 0, whatever its session holds, so no
			// account ever shows as paid here; the real book server reports a paid account's VIP
			// state instead.
			ex.getResponseHeaders().add("isVip", "0");
			if (qq != null) ex.getResponseHeaders().add("nickname", java.net.URLEncoder.encode(qq, "UTF-8"));
		}
		if (path.equals("/index.sc")) page(ex, indexPage());
		else if (path.equals("/search/searchBook.sc")) page(ex, searchPage(q.get("keyword"), "1".equals(q.get("style")), intParam(q, "page")));
		else if (path.equals("/book/list.sc")) page(ex, listPage(intParam(q, "page")));
		else if (path.equals("/book/showBookInfo.sc")) page(ex, bookPage(book(q)));
		else if (path.equals("/book/chapters.sc")) page(ex, chaptersPage(book(q), intParam(q, "page")));
		else if (path.equals("/book/download.sc")) page(ex, downloadAnswer(book(q)));
		else if (path.equals("/book/readOnline.sc")) page(ex, readOnlineAnswer(book(q), intParam(q, "chapterId")));
		else if (path.startsWith("/files/")) file(ex, path.substring(7));
		else if (path.equals("/update/updateVersion.sc")) update(ex);
		else if (path.equals("/feedback/recv.sc")) keep(ex, "feedback.log", body);
		else if (path.equals("/report/recv_2.sc")) keep(ex, "report.log", body);
		else if (path.equals("/login/login.sc")) page(ex, login(parseQuery(new String(body, StandardCharsets.UTF_8))));
		else if (path.equals("/vip/profile.sc")) page(ex, profilePage(sid != null && sessions.containsKey(sid)));
		else if (path.equals("/book/bindmobile2")) page(ex, vipAnswer());
		else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	Book book(Map<String, String> q) {
		Book b = books.get(q.get("bookId"));
		if (b == null) throw new IllegalArgumentException("no book " + q.get("bookId"));
		return b;
	}

	// ---- pages: the store's markup (<page>, rows of <line>/<multiline>) and the <datapage> answers ----

	String head(String pageid, String extra) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<page><cmd>page</cmd>\n<data><pageid>" + pageid
				+ "</pageid><userid>u10001</userid>" + extra + "</data>\n";
	}

	String indexPage() {
		StringBuilder s = new StringBuilder(head("index", ""));
		s.append("<line height=\"40\"><i local=\"default.png\" width=\"16\" height=\"16\" align=\"left\"/><active style=\"login\" url=\"")
				.append(BASE).append("index.sc\" align=\"right\" width=\"30%\">登录</active></line>\n");
		s.append("<line style=\"search-bar-line\" height=\"36\"><active style=\"search\" url=\"").append(BASE)
				.append("search/searchBook.sc\" focus=\"true\">搜索</active></line>\n");
		s.append("<line style=\"blue-line\"><p style=\"14-block-title\">精品推荐</p></line>\n");
		for (Book b : books.values()) {
			s.append("<multiline url=\"").append(BASE).append("book/showBookInfo.sc?bookId=").append(b.id)
					.append("\"><line><p style=\"14-black-text\">").append(esc(b.title))
					.append("</p></line><line><p style=\"14-gray-text\">作者：").append(esc(b.author)).append(" · ")
					.append(esc(b.category)).append("</p></line></multiline>\n");
		}
		int pages = (books.size() + PER_PAGE - 1) / PER_PAGE;
		s.append("<line><a url=\"").append(BASE).append("book/list.sc?page=1\" width=\"35%\">全部图书</a><p width=\"25%\" align=\"middle\">1/")
				.append(pages).append("</p><active url=\"").append(BASE).append("book/list.sc?page=\" width=\"30%\">跳页</active></line>\n");
		s.append("<line><p style=\"14-block-title\">书城阅读历史</p></line>\n<localactive/>\n");
		s.append("<line><button url=\"").append(BASE).append("index.sc\" align=\"middle\">刷新</button></line>\n");
		s.append("<!-- ");
		while (s.length() < 2400) s.append("padding ");
		s.append("-->\n</page>\n");
		return s.toString();
	}

	String bookRows(List<Book> list) {
		StringBuilder s = new StringBuilder();
		for (Book b : list) {
			s.append("<multiline url=\"").append(BASE).append("book/showBookInfo.sc?bookId=").append(b.id)
					.append("\"><line><p style=\"14-black-text\">").append(esc(b.title)).append("</p></line><line><p style=\"14-gray-text\">作者：")
					.append(esc(b.author)).append("</p></line></multiline>\n");
		}
		return s.toString();
	}

	/** 翻页行: 上一页/下一页, 页码 "n/total" 和跳页元素 */
	String pagingRow(String url, int page, int total) {
		StringBuilder s = new StringBuilder("<line>");
		if (page > 1) s.append("<a url=\"").append(esc(url + (page - 1))).append("\" width=\"25%\">上一页</a>");
		if (page < total) s.append("<a url=\"").append(esc(url + (page + 1))).append("\" width=\"25%\">下一页</a>");
		s.append("<p width=\"20%\" align=\"middle\">").append(page).append('/').append(total).append("</p>");
		s.append("<active url=\"").append(esc(url)).append("\" width=\"25%\">跳页</active></line>\n");
		return s.toString();
	}

	String listPage(int page) {
		List<Book> all = new ArrayList<>(books.values());
		int total = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
		page = Math.max(1, Math.min(page, total));
		StringBuilder s = new StringBuilder(head("booklist", "<pageno>" + page + "</pageno><pagetotal>" + total + "</pagetotal>"));
		s.append("<line style=\"blue-line\"><p style=\"14-block-title\">全部图书</p></line>\n");
		s.append(bookRows(all.subList((page - 1) * PER_PAGE, Math.min(all.size(), page * PER_PAGE))));
		s.append(pagingRow(BASE + "book/list.sc?page=", page, total));
		return s.append("</page>\n").toString();
	}

	String searchPage(String keyword, boolean byAuthor, int page) {
		String k = keyword == null ? "" : keyword.trim();
		List<Book> hits = new ArrayList<>();
		for (Book b : books.values()) {
			if (k.length() > 0 && (byAuthor ? b.author : b.title).contains(k)) hits.add(b);
		}
		int total = Math.max(1, (hits.size() + PER_PAGE - 1) / PER_PAGE);
		page = Math.max(1, Math.min(page, total));
		StringBuilder s = new StringBuilder(head("search", "<pageno>" + page + "</pageno><pagetotal>" + total + "</pagetotal>"));
		s.append("<line style=\"blue-line\"><p style=\"14-block-title\">").append(byAuthor ? "按作者" : "按书名").append("搜索：")
				.append(esc(k)).append("</p></line>\n");
		if (hits.isEmpty()) s.append("<line><p style=\"14-gray-text\">没有找到相关图书</p></line>\n");
		s.append(bookRows(hits.subList(Math.min(hits.size(), (page - 1) * PER_PAGE), Math.min(hits.size(), page * PER_PAGE))));
		String url = BASE + "search/searchBook.sc?keyword=" + enc(k) + "&style=" + (byAuthor ? 1 : 0) + "&page=";
		s.append(pagingRow(url, page, total));
		return s.append("</page>\n").toString();
	}

	String bookPage(Book b) {
		StringBuilder s = new StringBuilder(head("bookinfo", ""));
		s.append("<line style=\"blue-line\"><p style=\"14-block-title\">").append(esc(b.title)).append("</p></line>\n");
		s.append("<line><p style=\"14-black-text\">作者：").append(esc(b.author)).append("</p></line>\n");
		s.append("<line height=\"60\"><p style=\"14-gray-text\">").append(esc(b.intro)).append("</p></line>\n");
		s.append("<line><button url=\"").append(BASE).append("book/download.sc?bookId=").append(b.id)
				.append("&amp;type=0\" width=\"45%\" focus=\"true\">下载全本</button><button url=\"").append(BASE)
				.append("book/readOnline.sc?bookId=").append(b.id).append("&amp;chapterId=1\" width=\"45%\" margin=\"6\">在线阅读</button></line>\n");
		s.append("<line><a url=\"").append(BASE).append("book/chapters.sc?bookId=").append(b.id)
				.append("&amp;page=1\" style=\"14-blue-p-link\">章节目录</a></line>\n");
		return s.append("</page>\n").toString();
	}

	String chaptersPage(Book b, int page) {
		int total = Math.max(1, (b.chapters.size() + PER_PAGE - 1) / PER_PAGE);
		page = Math.max(1, Math.min(page, total));
		StringBuilder s = new StringBuilder(head("chapterlist", "<pageno>" + page + "</pageno><pagetotal>" + total + "</pagetotal>"));
		s.append("<line style=\"blue-line\"><p style=\"14-block-title\">").append(esc(b.title)).append(" - 目录</p></line>\n");
		for (int i = (page - 1) * PER_PAGE; i < Math.min(b.chapters.size(), page * PER_PAGE); i++) {
			s.append("<line><a url=\"").append(BASE).append("book/readOnline.sc?bookId=").append(b.id).append("&amp;chapterId=")
					.append(i + 1).append("\" width=\"100%\">").append(esc(b.chapters.get(i)[0]))
					.append(i + 1 == b.vipChapter ? "(VIP)" : "").append("</a></line>\n");
		}
		s.append(pagingRow(BASE + "book/chapters.sc?bookId=" + b.id + "&page=", page, total));
		return s.append("</page>\n").toString();
	}

	String data(String cmd, String items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<datapage><data><cmd>" + cmd + "</cmd>" + items + "</data></datapage>\n";
	}

	String downloadAnswer(Book b) {
		return data("downloadbook", "<book_title>" + esc(b.title) + "</book_title><down_url>" + BASE + "files/" + b.id + ".txt</down_url>");
	}

	String readOnlineAnswer(Book b, int chapter) {
		chapter = Math.max(1, Math.min(chapter, b.chapters.size()));
		String url = chapter == b.vipChapter ? "" : BASE + "files/" + b.id + "/" + chapter + ".txt";
		return data("readonline", "<book_id>" + b.id + "</book_id><book_title>" + esc(b.title) + "</book_title><chapter_id>" + chapter
				+ "</chapter_id><chapter_title>" + esc(b.chapters.get(chapter - 1)[0]) + "</chapter_title><book_max_chapter>"
				+ b.chapters.size() + "</book_max_chapter><down_url>" + url + "</down_url><encode>0</encode>");
	}

	String profilePage(boolean loggedIn) {
		StringBuilder s = new StringBuilder(head("profile", ""));
		s.append("<line style=\"blue-line\"><p style=\"14-block-title\">个人中心</p></line>\n");
		if (loggedIn) {
			s.append("<line><active style=\"openvip\" phone=\"10661234\" smsport=\"10661234\" smscontent=\"KT\" url=\"").append(BASE)
					.append("book/bindmobile2\">短信开通</active></line>\n<line><active style=\"logout\">退出登录</active></line>\n");
		} else {
			s.append("<line><active style=\"login\" url=\"").append(BASE).append("index.sc\">登录</active></line>\n");
		}
		return s.append("</page>\n").toString();
	}

	/** 计费替身: 永远不开通, 账户保持未付费 */
	String vipAnswer() {
		// Opening VIP always fails here and the account stays unpaid, where the real billing
		// service can open it.
		StringBuilder s = new StringBuilder(head("vip", ""));
		s.append("<line><p style=\"14-black-text\">开通失败：计费服务不可用，账户仍为普通用户</p></line>\n");
		return s.append("</page>\n").toString();
	}

	/** 登录替身: 任何QQ号码加非空密码得到一个会话 */
	String login(Map<String, String> form) {
		// Any non-empty number with any non-empty password gets a new session, because no password
		// is checked; a real sign-in refuses a wrong password.
		String qq = form.getOrDefault("qq", ""), pwd = form.getOrDefault("pwd", "");
		if (qq.isEmpty() || pwd.isEmpty()) {
			return "<page><cmd>login</cmd><data><result>1</result><msg>" + (qq.isEmpty() ? "号码不能为空" : "密码不能为空") + "</msg></data></page>\n";
		}
		String sid = "s" + (nextSid++);
		sessions.put(sid, qq);
		return "<page><cmd>login</cmd><data><result>0</result><sid>" + sid + "</sid><nickname>" + esc(qq)
				+ "</nickname><isvip>0</isvip><msg>ok</msg></data></page>\n";
	}

	void update(HttpExchange ex) throws IOException {
		String ver = ex.getRequestHeaders().getFirst("reader_ver");
		String mine = version(ver);
		int type = newestVersion != null && mine != null && compare(newestVersion, mine) > 0 ? 2 : 0;
		ex.getResponseHeaders().add("update_check", "1");
		String items = "<update_type>" + type + "</update_type>";
		if (type != 0) {
			items += "<update_intro>新版本 " + newestVersion + "</update_intro><update_url>" + BASE + "download/qqreader.jad</update_url><update_version>"
					+ newestVersion + "</update_version>";
		}
		page(ex, data("update", items));
	}

	/** "examplereader_1.4.0.0014_java_common" -> "1.4.0.0014" */
	static String version(String readerVer) {
		if (readerVer == null) return null;
		for (String part : readerVer.split("_")) {
			if (part.matches("\\d+(\\.\\d+)*")) return part;
		}
		return null;
	}

	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) return d;
		}
		return 0;
	}

	void keep(HttpExchange ex, String name, byte[] body) throws IOException {
		synchronized (this) {
			try (FileOutputStream out = new FileOutputStream(new File(dataDir, name), true)) {
				out.write(body);
				out.write("\n----\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		send(ex, 200, "text/plain; charset=UTF-8", "ok".getBytes(StandardCharsets.UTF_8));
	}

	// ---- files ----

	void file(HttpExchange ex, String name) throws IOException {
		// "<id>.txt" the whole book, "<id>/<n>.txt" one chapter
		String[] p = name.replace(".txt", "").split("/");
		Book b = books.get(p[0]);
		if (b == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
		String text;
		if (p.length > 1) {
			int n = Integer.parseInt(p[1]);
			if (n == b.vipChapter) { send(ex, 403, "text/plain", "vip".getBytes(StandardCharsets.UTF_8)); return; }
			text = b.chapters.get(n - 1)[1];
		} else {
			StringBuilder all = new StringBuilder();
			for (String[] c : b.chapters) all.append(c[1]);
			text = all.toString();
		}
		byte[] bytes = encode(text, b.encoding);
		if (b.gzip && p.length == 1) {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(bytes); }
			bytes = z.toByteArray();
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		String range = ex.getRequestHeaders().getFirst("range");
		synchronized (this) { // 每个文件请求和它的 range 记在 files.log
			Files.write(new File(dataDir, "files.log").toPath(), (name + " " + range + "\n").getBytes(StandardCharsets.UTF_8),
					java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		}
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			String[] se = range.substring(6).split("-");
			int start = Integer.parseInt(se[0]);
			int end = se.length > 1 ? Math.min(Integer.parseInt(se[1]), bytes.length - 1) : bytes.length - 1;
			if (start < bytes.length) {
				ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
				byte[] part = new byte[end - start + 1];
				System.arraycopy(bytes, start, part, 0, part.length);
				send(ex, 206, "application/octet-stream", part);
				return;
			}
		}
		send(ex, 200, "application/octet-stream", bytes);
	}

	static byte[] encode(String text, String encoding) {
		if (encoding.equals("utf-16")) {
			byte[] t = text.getBytes(StandardCharsets.UTF_16LE);
			byte[] b = new byte[t.length + 2];
			b[0] = (byte) 0xFF; b[1] = (byte) 0xFE;
			System.arraycopy(t, 0, b, 2, t.length);
			return b;
		}
		return text.getBytes(java.nio.charset.Charset.forName(encoding));
	}

	// ---- helpers ----

	void page(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i <= 0) continue;
			try {
				m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
				m.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		return m;
	}

	static int intParam(Map<String, String> q, String name) {
		try { return Integer.parseInt(q.get(name).trim()); } catch (Exception e) { return 1; }
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
	}
}
