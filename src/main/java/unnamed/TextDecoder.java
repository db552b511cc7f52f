/*
 * Turns raw bytes into a String using the numeric encoding codes that CharsetProbe produces. init
 * runs the platform probe and creates the LegacyDecoder when GB2312 or GBK is unavailable. decode
 * then switches on the code. It uses a built-in charset when the probe flags allow it, or else
 * converts UTF-16 to UTF-8 by hand, or hands Chinese text to the fallback decoder. Each public
 * method catches exceptions, prints them and returns 0 or null.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * 按编码常量将字节数组解码为字符串
 */
public final class TextDecoder {
	
	/**
	 * Created only by init, and only when at least one of the GB2312 or GBK probes failed.
	 */
	private static LegacyDecoder fallbackDecoder = null;

	TextDecoder() {
	}

	/**
	 * 探测平台支持的编码，不支持 GB2312 或 GBK 时创建备用解码器
	 */
	public static void init() {
		try {
			// The probe must run first, because the support flags start false.
			CharsetProbe.probeSupport();
			if (!CharsetProbe.gb2312Supported || !CharsetProbe.gbkSupported) {
				fallbackDecoder = new LegacyDecoder();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 探测编码
	 * 
	 * @param data 字节码
	 * @return 返回某个编码常量，无法探测时返回 0
	 */
	public static int detectEncoding(byte[] data) {
		try {
			// Empty input is rejected here, before CharsetProbe indexes its first bytes.
			if (data == null || data.length == 0) {
				return 0;
			}
			return CharsetProbe.detectEncoding(data); // 探测
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 按指定的编码常量解码字节数组
	 * 
	 * @param content 字节
	 * @param encoding 编码偏好
	 * @return 解码文本
	 */
	public static String decode(byte[] content, int encoding) {
		try {
			// 解码方式为 NONE 或者 内容为空，则返回空
			if (encoding <= 0 || content == null || content.length == 0) {
				return null;
			}

			// Codes: 1 is UTF-16LE, 8 is UTF-16BE, 4 and 10 are UTF-8, 2 and 12 are the GB family,
			// 14 is GBK. Any other positive code falls through and returns null.
			switch (encoding) {
				case 1:
					if (CharsetProbe.utf16LeSupported) {
						return new String(content, "UTF-16LE");
					} else {
						return new String(utf16ToUtf8(content, false), "UTF-8");
					}
				case 8:
					if (CharsetProbe.utf16BeSupported) {
						return new String(content, "UTF-16BE");
					} else {
						return new String(utf16ToUtf8(content, true), "UTF-8");
					}
				case 10: // Unicode-UTF-8
				case 4: // UTF-8
					return decodeWithCharset(content, content.length, "UTF-8");
				case 12: // 中文编码表
				case 2: // GB
					if (!CharsetProbe.gb2312Supported) { // 手机不支持 gb2312 编码时
						return fallbackDecoder.convert(content);
					} else {
						// With GB2312 available, GBK is still preferred when the platform also
						// supports it.
						if (CharsetProbe.gbkSupported) {
							return decodeWithCharset(content, content.length, "GBK");
						} else {
							return decodeWithCharset(content, content.length, "GB2312");
						}
					}
				case 14: // GBK
					if (!CharsetProbe.gbkSupported) { // 手机不支持 gbk 编码时
						return fallbackDecoder.convert(content);
					} else {
						return decodeWithCharset(content, content.length, "GBK");
					}
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解码
	 * 
	 * @param content 提供存储字符
	 * @param length 字符数量
	 * @param charsetName 字符编码
	 * @return 字符串
	 * @throws UnsupportedEncodingException 非法
	 */
	public static String decodeWithCharset(
			byte[] content, int length, String charsetName)
			throws UnsupportedEncodingException {
		// A zero length gives null rather than an empty string.
		if (length == 0) {
			return null;
		}
		return new String(content, 0, length, charsetName);
	}

	/**
	 * 将 UTF16字节 转换成 UTF8字节
	 * 
	 * @param data 字节数组
	 * @param beOrLe true 表示大端序
	 * @return 转换后的字节数组
	 */
	private static byte[] utf16ToUtf8(byte[] data, boolean beOrLe) {
		try {
			int i, j;
			// Each two input bytes produce at most three output bytes, so six times the input
			// length is ample.
			byte[] buffer = new byte[data.length * 6];
			int bytes = 0;
			for (i = 0; i < data.length; i += 2) { // 每次处理两个字节
				byte[] sig = new byte[4];
				// In big-endian mode the first byte becomes the high byte of the code unit.
				if (beOrLe) {
					// 大端序：交换字节顺序
					sig[1] = data[i];
					sig[0] = data[i + 1];
				} else {
					sig[0] = data[i];
					sig[1] = data[i + 1];
				}
				sig[3] = 0;
				sig[2] = 0;

				// 位扩展
				j = (sig[3] & 0xFF) << 24
						| (sig[2] & 0xFF) << 16
						| (sig[1] & 0xFF) << 8
						| (sig[0] & 0xFF);
				if (j <= 0x7F) { // 0000 007F
					buffer[bytes++] = (byte) j;
				} else if (j >= 0x80 && j <= 0x7FF) { // 0000 0080 - 0000 07FF
					buffer[bytes++] = (byte) (0xC0 | (j >> 6));
					buffer[bytes++] = (byte) (0x80 | (j & 0x3F));
				} else if (j >= 0x800 && j <= 0xFFFF) { // 0000 0800 - 0000 FFFF
					// Example: j = 0x4E2D gives 0xE4, then 0x80|0x38 = 0xB8, then 0x80|0x2D =
					// 0xAD.
					buffer[bytes++] = (byte) (0xE0 | (j >> 12));
					buffer[bytes++] = (byte) (0x80 | ((j >> 6) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | (j & 0x3F));
				} else if (j >= 0x10000 && j <= 0x1FFFFF) { // 0001 0000 - 001F FFFF
					buffer[bytes++] = (byte) (0xE0 | (j >> 18));
					buffer[bytes++] = (byte) (0x80 | ((j >> 12) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | ((j >> 6) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | (j & 0x3F));
				} else if (j >= 0x200000 && j <= 0x3FFFFFF) { // 0020 0000 - 03FF FFFF
					buffer[bytes++] = (byte) (0xF8 | (j >> 24));
					buffer[bytes++] = (byte) (0x80 | ((j >> 18) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | ((j >> 12) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | ((j >> 6) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | (j & 0x3F));
				} else if (j >= 0x4000000 && j <= 0x7FFFFFFF) { // 0400 0000 - 7FFF FFFF
					buffer[bytes++] = (byte) (0xFC | (j >> 30));
					buffer[bytes++] = (byte) (0x80 | ((j >> 24) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | ((j >> 18) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | ((j >> 12) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | ((j >> 6) & 0x3F));
					buffer[bytes++] = (byte) (0x80 | (j & 0x3F));
				}
			}

			// Trims the output to the bytes actually written.
			byte[] temp = new byte[bytes];
			System.arraycopy(buffer, 0, temp, 0, bytes);

			return temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
