package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * URLEncoder 类包含用于将字符串转换为有效 URL 的方法
 */
public final class UrlEncoder {

	/**
	 * Used to specify whether a character is safe or not. It is set to true for
	 * alpha numeric characters, and for special characters that are safe.
	 */
	private static boolean[] safeChars;

	private static String defaultEncoding = "";

	static {
		safeChars = new boolean[256];
		// chars that do NOT need encoding
		for (int i = 'a'; i <= 'z'; i++)
			safeChars[i] = true;
		for (int i = 'A'; i <= 'Z'; i++)
			safeChars[i] = true;
		for (int i = '0'; i <= '9'; i++)
			safeChars[i] = true;
		safeChars[' '] = true; // To be replaced with a +
		safeChars['-'] = true;
		safeChars['_'] = true;
		safeChars['.'] = true;
		safeChars['*'] = true;

		defaultEncoding = System.getProperty("microedition.encoding");
		if (defaultEncoding == null || defaultEncoding.trim().length() == 0) {
			defaultEncoding = "UTF-8";
		}
	}

	/**
	 * 私有
	 */
	private UrlEncoder() {
	}

	/**
	 * 将字符串按指定字符编码进行 URL 编码，空格转换为 '+'，其余不安全字符转换为 %XX 形式
	 * 
	 * @param s 字符串参数
	 * @param encoding 字符编码
	 * @return 编码后的字符串，无需改动时返回原字符串
	 */
	public static String encode(String s, String encoding) {
		boolean needToChange = false;
		// 写入安全字符后，下一个需编码的字符使用新建的输出流
		boolean resetWriter = false;
		StringBuffer out = new StringBuffer(s.length());
		int c;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(buf, encoding);
		} catch (UnsupportedEncodingException ex) {
			try {
				encoding = defaultEncoding; // the writer is made again for each run of unsafe characters
				writer = new OutputStreamWriter(buf, defaultEncoding);
			} catch (UnsupportedEncodingException ex2) {
			}
		}
		for (int i = 0; i < s.length(); i++) {
			c = (int) s.charAt(i);
			if (c < '\u0100' && safeChars[c]) {
				if (c == ' ') {
					c = (int) '+';
					needToChange = true;
				}
				out.append((char) c);
				resetWriter = true;
			} else {
				// convert to external encoding before hex conversion
				try {
					if (resetWriter == true) {
						writer = new OutputStreamWriter(buf, encoding);
						resetWriter = false;
					}
					if (writer != null) {
						writer.write(c);
					}
					/*
					 * If this character represents the start of a Unicode
					 * surrogate pair, then pass in two characters. It's not
					 * clear what should be done if a bytes reserved in the
					 * surrogate pairs range occurs outside of a legal
					 * surrogate pair. For now, just treat it as if it were
					 * any other character.
					 */
					if (c >= 0xD800 && c <= 0xDBFF) {
						if ((i + 1) < s.length()) {
							int d = (int) s.charAt(i + 1);
							if (d >= 0xDC00 && d <= 0xDFFF) {
								writer.write(d);
								i++;
							}
						}
					}
					writer.flush();
				} catch (IOException e) {
					buf.reset();
					continue;
				}
				byte[] ba = buf.toByteArray();
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					char ch = toHexDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (UrlEncoder.isAsciiLetter(ch) == true)
						ch -= 32;
					out.append(ch);
					ch = toHexDigit(ba[j] & 0xF, 16);
					if (UrlEncoder.isAsciiLetter(ch))
						ch -= 32;
					out.append(ch);
				}
				buf.reset();
				needToChange = true;
			}
		}
		if (needToChange == true) {
			return out.toString();
		} else {
			return s;
		}
	}

	/**
	 * 检测字母
	 * 
	 * @param c 字符
	 * @return 是否为 ASCII 字母
	 */
	private static boolean isAsciiLetter(char c) {
		return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
	}

	/**
	 * 将 0-15 的数字转换为小写十六进制字符
	 * 
	 * @param digit 十六进制数字
	 * @param radix 进制数
	 * @return 失败时返回空字符，或者返回包含数字数值含义的字符
	 */
	private static char toHexDigit(int digit, int radix) {
		if (digit >= 16 || digit < 0) {
			return '\u0000';
		}
		if (digit < 10) {
			return (char) ('0' + digit);
		}
		return (char) ('a' + digit - 10);
	}
}
