/*
 * Converts GB-encoded bytes to a String. Each byte or two-byte pair is mapped to a code point,
 * that code point is written as UTF-8 into a buffer, and the buffer is finally decoded as UTF-8.
 * The constructor reads the whole mapping table from a bundled resource. The table holds two
 * big-endian bytes per character and 94 characters per row. The output buffer and its position are
 * instance fields that each convert call resets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/** GB编码转码工具 */
public final class LegacyDecoder {
	/**
	 * GB到Unicode的对照表
	 */
	private byte[] table = new byte[15228]; 

	/**
	 * readFully needs the resource to hold at least 15228 bytes; otherwise it throws and no
	 * decoder is built.
	 */
	public LegacyDecoder() throws IOException {
		InputStream in = this.getClass().getResourceAsStream("/res/gb2u.dat");
		new DataInputStream(in).readFully(table);
		in.close();
	}

	private byte[] output;

	private int outPos;

	public final String convert(byte[] str) throws UnsupportedEncodingException {
		// Sized for the worst case: an ASCII byte stays one byte and a two-byte pair becomes at
		// most three UTF-8 bytes, so output is at most 1.5 times the input plus slack.
		output = new byte[str.length + str.length / 2 + 3];
		outPos = 0;
		int i = 0;
		while (i < str.length) {
			int high, low, row, column, code;
			if (str[i] >= 0) {
				writeCodePoint(str[i++]);
			} else {
				// 字节高位
				high = 0xff + str[i++] + 0x01;
				// 字节低位
				if (i >= str.length) break; low = 0xff + str[i++] + 0x01;
				// 是哪个区
				row = high - 0xa1;
				// 是该区第几个
				column = low - 0xa1;
				// Bytes are first made unsigned: -80 gives 255 - 80 + 1 = 176, so lead byte 0xB0
				// is row 15 and is read from table row 9. Rows 0–8 index the table directly and
				// rows 9–14 write a zero byte. A lead byte below 0xA1 gives a negative row and
				// lands in this branch; its index throws, so the pair is dropped, as is any other
				// out-of-range lookup. A lone trailing lead byte is also dropped by the earlier
				// break.
				if (row < 9) {
					try {
						code = toUnsigned(table[(row * 94 + column) * 2]) << 8
								| toUnsigned(table[(row * 94 + column) * 2 + 1]);
					} catch (Exception e) {
						continue;
					}
					writeCodePoint(code);
				} else if (row >= 9 && row <= 14) {
					writeCodePoint(0);
				} else if (row > 14) {
					// 表中跳过了第10至15区
					row -= 6;
					try {
						code = toUnsigned(table[(row * 94 + column) * 2]) << 8
								| toUnsigned(table[(row * 94 + column) * 2 + 1]);
					} catch (Exception e) {
						continue;
					}
					writeCodePoint(code);
				} else {
					writeCodePoint(0);
				}
			}
		}
		// Only the first outPos bytes are decoded; the rest of the buffer is unused.
		return TextDecoder.decodeWithCharset(output, outPos, "UTF-8");
	}
	
	/**
	 * unicode码数据按UTF－8方式写入输出缓冲
	 * @param c point码数据
	 */
	private void writeCodePoint(int c){
		if ((c>>0) <= 0x7F) { // 0x00000000 ~ 0x0000007F
			output[outPos++] = (byte) c;
		} else if ((c>>0) >= 0x80 && (c>>0) <= 0x7FF)  { // 0x00000080 ~ 0x000007FF
			byte c1, c2;
			// Two-byte case: 0xE9 gives 0xC0|3 = 0xC3 and 0x80|0x29 = 0xA9.
			c1 = (byte) (0xC0 | (c>>6));
			c2 = (byte) (0x80 | (c>>0)&0x3F);
			output[outPos++] = c1;
			output[outPos++] = c2;
		} else if ((c>>0) >= 0x800 && (c>>0) <= 0xFFFF)  { // 0x00000800 ~ 0x0000FFFF
			byte c1, c2, c3;
			// Three-byte case: 0x800 gives E0 A0 80.
			c1 = (byte) (0x80 | (c>>12)&0x3F | 0xE0);
			c2 = (byte) (0x80 | (c>>6)&0x3F);
			c3 = (byte) (0x80 | (c>>0)&0x3F);
			output[outPos++] = c1;
			output[outPos++] = c2;
			output[outPos++] = c3;
		} else if ((c>>0) >= 0x10000 && (c>>0) <= 0x1FFFFF) { // 0x00010000 ~ 0x001FFFFF
			byte c1, c2, c3, c4;
			c1 = (byte) (0x1E | (c>>18));
			c2 = (byte) (0x80 | (c>>12)&0x3F);
			c3 = (byte) (0x80 | (c>>6)&0x3F);
			c4 = (byte) (0x80 | (c>>0)&0x3F);
			output[outPos++] = c1;
			output[outPos++] = c2;
			output[outPos++] = c3;
			output[outPos++] = c4;
		} else if ((c>>0) >= 0x200000 && (c>>0) <= 0x3FFFFFF) { // 0x00200000 ~ 0x03FFFFFF
			byte c1, c2, c3, c4, c5;
			c1 = (byte) (0x3E | (c>>24));
			c2 = (byte) (0x80 | (c>>18)&0x3F);
			c3 = (byte) (0x80 | (c>>12)&0x3F);
			c4 = (byte) (0x80 | (c>>6)&0x3F);
			c5 = (byte) (0x80 | (c>>0)&0x3F);
			output[outPos++] = c1;
			output[outPos++] = c2;
			output[outPos++] = c3;
			output[outPos++] = c4;
			output[outPos++] = c5;
		} else if ((c>>0) >= 0x4000000 && (c>>0) <= 0x7FFFFFFF) { // 0x04000000 ~ 0x7FFFFFFF
			byte c1, c2, c3, c4, c5, c6;
			c1 = (byte) (0x7E | (c>>30));
			c2 = (byte) (0x80 | (c>>24)&0x3F);
			c3 = (byte) (0x80 | (c>>18)&0x3F);
			c4 = (byte) (0x80 | (c>>12)&0x3F);
			c5 = (byte) (0x80 | (c>>6)&0x3F);
			c6 = (byte) (0x80 | (c>>0)&0x3F);
			output[outPos++] = c1;
			output[outPos++] = c2;
			output[outPos++] = c3;
			output[outPos++] = c4;
			output[outPos++] = c5;
			output[outPos++] = c6;
		}
	}
	private static int toUnsigned(byte b) 
	{ 
		// Maps a signed byte to 0–255, e.g. -1 becomes 255.
		if(b<0) {
			return b + 0x100;
		}else {
			return b;
		}
	}

}
