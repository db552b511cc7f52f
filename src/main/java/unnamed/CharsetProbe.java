/*
 * Guesses the text encoding of a byte array and records which charsets the platform can decode.
 * detectEncoding first checks for a byte-order mark, then scores how many non-ASCII bytes form
 * well-formed UTF-8 sequences, and falls back to the Chinese encoding code when no score passes
 * 50. probeSupport tries each charset once and stores the results in the public static flags.
 * TextDecoder reads those flags to choose a charset or a fallback decoder, so probeSupport must
 * run before they mean anything.
 */
package unnamed;

/**
 * 手机编码探测
 */
public final class CharsetProbe {

	/**
	 * 平台是否支持 GBK 编码
	 */
	public static boolean gbkSupported = false;

	/**
	 * Set only when decoding the test bytes as GB2312 succeeds and encoding the result back yields
	 * the same two bytes.
	 */
	public static boolean gb2312Supported = false;

	/**
	 * Like the GBK flag, this is set true whenever the String constructor accepts the charset
	 * without throwing.
	 */
	public static boolean utf16LeSupported = false;

	public static boolean utf16BeSupported = false;

	/**
	 * 探测编码字节码
	 * 
	 * @param bytes 所需的字节码
	 * @return 返回当前编码偏好
	 */
	public static int detectEncoding(byte[] bytes) {

		// Returns 1 or 8 for a UTF-16 byte-order mark and 10 for a UTF-8 one; otherwise it returns
		// 4 when the UTF-8 score wins and 12 when nothing scores above 50.
		int[] probeResults = null;
		/*
		 * 首先判断字节码文件是否是FEFF或FFFE开头的文件或者前3个字节为EF,BB,BF,是就用用这些类别编码 确认是否是UCS2编码
		 */
		if ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
			return UNICODE_LE;
		} else if ((bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
			return UNICODE_BE;
		} else if ((bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb
				&& (bytes[2] & 0xff) == 0xbf) {
			return UTF_8;
		}

		/**
		 * 确认是否是UTF-8编码
		 * 
		 * 1. 0XXXXXXX 表示一个 ASCII 码部分字符（数字、大小写字母和其他一些符号），与 ASCII 码统一，占一个字节。 2.
		 * 110XXXXX 10XXXXXX 表示一个非 ASCII 码字符（如汉字）、拉丁文、希腊文、阿拉伯文、希伯来文、俄文等文字，由两个字节表示。
		 * 3. 1110XXXX 10XXXXXX 10XXXXXX 表示一个非 ASCII 码字符（如汉字）、拉丁文、希腊文、阿拉伯文、希伯来文、
		 * 俄文等文字，由三个字节表示。
		 */
		int[] statisticResults = new int[2];
		int encoding;
		
		byte[] data = bytes;
		int ufLen = 0;
		int numOfChar = 0;
		int totalLen = data.length;
		// 确认字节码是否是utf-8编码
		for (int i = 0; i < totalLen; i++) {
			// The masked value equals the byte only when its sign bit is clear, so this counts
			// ASCII bytes (0x00 to 0x7F).
			if ((data[i] & (byte) 0x7F) == data[i]) {
				numOfChar++;
			} else if (-64 <= data[i] && data[i] <= -33
					&& i + 1 < totalLen && -128 <= data[i + 1]
					&& data[i + 1] <= -65) {
				// A lead byte from 0xC0 to 0xDF followed by one byte from 0x80 to 0xBF; the index
				// skips the continuation byte.
				ufLen += 2;
				i++;
			} else if (-32 <= data[i] && data[i] <= -17
					&& i + 2 < totalLen && -128 <= data[i + 1]
					&& data[i + 1] <= -65 && -128 <= data[i + 2]
					&& data[i + 2] <= -65) {
				// A lead byte from 0xE0 to 0xEF followed by two continuation bytes. Bytes that fit
				// no pattern are counted in the denominator but not in ufLen.
				ufLen += 3;
				i += 2;
			}
		}
		int probeResult = 0;
		if (numOfChar != totalLen) {
			// Example: 100 non-ASCII bytes of which 97 sit in valid sequences gives 97; this is
			// kept only because ufLen is over 30. Otherwise the score is reset to 0.
			float r = (float) ufLen / (totalLen - numOfChar);
			probeResult = (int) (100 * r);
			// 命中率超过98%的可能性较大
			if (probeResult > 98) {
			}
			// 命中率超过95%并且多字节字符长度超过30时也认为是utf-8
			else if (probeResult > 95 && ufLen > 30) {
			} else {
				probeResult = 0;
			}
		} else {
			probeResult = 0;
		}
		statisticResults[0] = probeResult;
		
		byte[] data2 = bytes;
		statisticResults[1] = -2 == data2[0]
				&& -1 == data2[1] || -1 == data2[0] && -2 == data2[1]
						? 100
						: 0;
		probeResults = statisticResults;
		// 计算最大的可能结果
		int calResult = 0;
		int tempResult = 0;
		// The comparison is strict, so a tie keeps the lower index and all-zero scores leave
		// tempResult at 0.
		for (int i = 0; i < probeResults.length; i++) {
			if (probeResults[i] > tempResult) {
				calResult = i;
				tempResult = probeResults[i];
			}
		}
		// Pure ASCII input scores 0 here, so it ends up reported as the Chinese encoding code 12.
		if (tempResult <= 50) {
			calResult = GB;
		}

		// calResult is the index 0 or 1, or GB when no score passed 50.
		switch (calResult) {
			case 0:
				encoding = 4;
				break;
			case 1:
				encoding = UNICODE_LE;
				break;
			case 2:
			case 8:
				encoding = 12;
				break;
			default:
				encoding = 0;
				break;
		}

		return encoding;
	}

	public static void probeSupport() {

		/*
		 * 测试 UNICODE_LE 编码支持情况
		 */
		try {
			String resultString = null;
			byte[] bytes = {(byte) 0xD9, (byte) 0x8F};
			if ((resultString = new String(bytes, "UTF-16LE")) != null) {
				utf16LeSupported = true;
			} else {
				utf16LeSupported = false;
			}
		} catch (Exception e) {
			utf16LeSupported = false;
			e.printStackTrace();
		}

		/*
		 * 测试 UNICODE_BE 编码支持情况
		 */
		try {
			String resultString = null;
			byte[] bytes = {(byte) 0x8F, (byte) 0xD9};
			if ((resultString = new String(bytes, "UTF-16BE")) != null) {
				utf16BeSupported = true;
			} else {
				utf16BeSupported = false;
			}
		} catch (Exception e) {
			utf16BeSupported = false;
			e.printStackTrace();
		}

		/*
		 * 测试 GB2312 编码支持情况
		 */
		try {
			String resultString = null;
			byte[] bytes = {(byte) 0xB5, (byte) 0xAD};
			// Decoding alone does not set the flag; the two bytes must survive a decode and
			// re-encode round trip.
			if ((resultString = new String(bytes, "GB2312")) != null) {
				byte[] newbytes = resultString.getBytes("GB2312");
				if (newbytes[0] == bytes[0] && newbytes[1] == bytes[1]) {
					gb2312Supported = true;
				} else {
					gb2312Supported = false;
				}
			} else {
				gb2312Supported = false;
			}
		} catch (Exception e) {
			gb2312Supported = false;
			e.printStackTrace();
		}

		/*
		 * 测试 GBK 编码支持情况
		 */
		try {
			String resultString = null;
			byte[] bytes = {(byte) 0x81, (byte) 0x76};
			if ((resultString = new String(bytes, "GBK")) != null) {
				gbkSupported = true;
			} else {
				gbkSupported = false;
			}
		} catch (Exception e) {
			gbkSupported = false;
			e.printStackTrace();
		}


		// Support UTF-8
		try {
			// The decoded string is discarded and no flag is set; a failure is only printed.
			byte[] bytes = {(byte) 0xE6, (byte) 0xB5, (byte) 0x8B};// 测
			new String(bytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			byte[] bytes = {(byte) 0xE6, (byte) 0xB5, (byte) 0x8B};// 测
			new String(bytes, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 探测结果
	 */
	private static final int UNICODE_LE = 1;

	/**
	 * These values are the same codes that TextDecoder.decode switches on.
	 */
	private static final int UNICODE_BE = 8;

	private static final int UTF_8 = 10;

	public static final int GB = 2;
}
