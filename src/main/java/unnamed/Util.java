/*
 * Shared static helpers: URL and JavaScript-style percent decoding, literal substring replacement,
 * and a font lookup by size index. File operations go through the JSR-75 FileConnection API. unzip
 * gunzips into a temporary file, then renames it. moveFile copies, then deletes the source.
 * extractResource copies a jar resource out to the storage folder. These file helpers share copy,
 * which streams in 10240-byte chunks, and close, which releases streams and connections and
 * swallows each error separately.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;

import com.jcraft.jzlib.GZIPInputStream;

/** 静态工具：解码、替换、解压、文件移动、资源释放、字体 */
public final class Util {

	/** URL解码：%XX 按 UTF-8，+ 为空格；出错时原样返回 */
	public static String decode(String s) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (c == '%') {
					// Each %XX becomes one raw byte and every other character is UTF-8 encoded. A
					// character split across several escapes is therefore rebuilt only by the
					// final UTF-8 decode.
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 3;
				} else {
					if (c == '+') {
						out.write(' ');
					} else {
						byte[] b = String.valueOf(c).getBytes("UTF-8");
						out.write(b, 0, b.length);
					}
					i++;
				}
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// A parse or index error, such as a trailing "%" or non-hex digits, lands here and the
			// whole input is returned unchanged.
			return s;
		}
	}

	/** JavaScript unescape：%uXXXX 与 %XX，其余原样 */
	public static String unescape(StringBuffer s) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int len = s.length();
		while (i < len) {
			char c = s.charAt(i);
			if (c == '%') {
				// "%u" takes four hex digits after the u; otherwise two digits after the %. For
				// example, "%u4E2D" reads 4E2D and "%41" reads 41.
				int n = (i + 1 < len && s.charAt(i + 1) == 'u') ? 4 : 2;
				int start = n == 4 ? i + 2 : i + 1;
				if (start + n <= len) {
					try {
						sb.append((char) Integer.parseInt(s.toString().substring(start, start + n), 16));
						i = start + n;
						continue;
					} catch (NumberFormatException e) {
					}
				}
			}
			// If too few characters remain or the digits are not hex, the % is kept literally and
			// scanning resumes at the next character.
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** 替换所有 token；value 为 null 时视为 "" */
	public static String replace(String s, String token, String value) {
		if (value == null) {
			value = "";
		}
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int pos;
		// Matches are non-overlapping, left to right: replacing "aa" in "aaa" with "b" gives "ba".
		while ((pos = s.indexOf(token, from)) != -1) {
			sb.append(s.substring(from, pos)).append(value);
			from = pos + token.length();
		}
		sb.append(s.substring(from));
		return sb.toString();
	}

	/** gunzip 文件 src 到 dst；失败时保留 src 并返回 false */
	public static boolean unzip(String src, String dst, boolean inPlace, boolean encoded) {
		FileConnection source = null;
		FileConnection target = null;
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			source = (FileConnection) Connector.open(src, Connector.READ_WRITE);
			// Output goes to dst plus "tmp" first, so an existing dst is only replaced after the
			// whole stream has been written.
			target = (FileConnection) Connector.open(dst + "tmp", Connector.READ_WRITE);
			if (target.exists()) {
				target.delete();
			}
			target.create();
			in = new GZIPInputStream(source.openInputStream(), 10240, true);
			out = target.openOutputStream();
			copy(in, out);
			in.close();
			in = null;
			out.close();
			out = null;
			// With inPlace, the compressed source is deleted once its content is fully copied;
			// otherwise it stays.
			if (inPlace) {
				source.delete();
			}
			source.close();
			source = null;
			// The source variable is reused for the dst connection, so finally closes that one
			// too.
			source = (FileConnection) Connector.open(dst, Connector.READ_WRITE);
			if (source.exists()) {
				source.delete();
			}
			// rename takes a bare file name, hence the part after the last '/'; the file stays in
			// the temporary file's folder.
			target.rename(dst.substring(dst.lastIndexOf('/') + 1));
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
			// Only the partial temporary output is deleted here; src is left as it is at this
			// point.
			try {
				if (out != null) {
					out.close();
					out = null;
				}
				if (target != null && target.exists()) {
					target.delete();
				}
			} catch (Exception ex) {
			}
		} finally {
			close(in, out, source, target);
		}
		return ok;
	}

	/** 复制 src 到 dst（覆盖），然后删除 src */
	public static void moveFile(String srcUrl, String dstUrl) {
		FileConnection source = null;
		FileConnection target = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			source = (FileConnection) Connector.open(srcUrl, Connector.READ_WRITE);
			target = (FileConnection) Connector.open(dstUrl, Connector.READ_WRITE);
			if (target.exists()) {
				target.delete();
			}
			target.create();
			in = source.openInputStream();
			out = target.openOutputStream();
			copy(in, out);
			// Only the input is closed before the source is deleted; the output and both
			// connections close in finally. Errors are printed, not rethrown.
			in.close();
			in = null;
			source.delete();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in, out, source, target);
		}
	}

	/** 把 jar 资源 /res/res 释放到 QQReader/file */
	public static void extractResource(String res, String file, boolean overwrite) {
		FileConnection dir = null;
		FileConnection target = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// Creates the storage subfolder if needed before opening the file inside it.
			dir = (FileConnection) Connector.open(AppConfig.storePath + "QQReader/", Connector.READ_WRITE);
			if (!dir.exists()) {
				dir.mkdir();
			}
			target = (FileConnection) Connector.open(AppConfig.storePath + "QQReader/" + file, Connector.READ_WRITE);
			if (target.exists()) {
				// An existing file is kept when overwrite is false; the early return still runs
				// finally, which closes the connection.
				if (!overwrite) {
					return;
				}
				target.delete();
			}
			in = Util.class.getResourceAsStream("/res/" + res);
			target.create();
			out = target.openOutputStream();
			copy(in, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in, out, dir, target);
		}
	}

	/** 字号 0/1/2 对应的字体 */
	public static Font createFont(int size) {
		// Size 0 gives the small font, 2 the large one, and any other value, including 1, the
		// default.
		switch (size) {
		case 0:
			return AppConfig2.smallFont;
		case 2:
			return AppConfig2.largeFont;
		default:
			return AppConfig2.defaultFont;
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[10240];
		int n;
		// Stops on a read of 0 or less (-1 at end of stream). It flushes but does not close;
		// closing is left to the caller.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		out.flush();
	}

	/**
	 * Each resource closes in its own try, so one failing close does not skip the rest; null
	 * arguments are ignored.
	 */
	private static void close(InputStream in, OutputStream out, FileConnection a, FileConnection b) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
		}
		try {
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
		}
		try {
			if (a != null) {
				a.close();
			}
		} catch (Exception e) {
		}
		try {
			if (b != null) {
				b.close();
			}
		} catch (Exception e) {
		}
	}
}
