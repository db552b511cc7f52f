package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules of D8: a book's encoding is detected from its first bytes and decoded with the matching table. */
public class TextEncodingTest {
	/**
	 * The line break and full-width comma go beyond ASCII, and every character is also in GB2312,
	 * as legacyTableDecodesGb2312 needs.
	 */
	private static final String TEXT = "第一章 开始\r\n中文的书，讲一个故事。";

	/**
	 * Marks come as ints so 0xFF needs no cast at the call; each is cut to its low 8 bits.
	 */
	private static byte[] withBom(int[] bom, byte[] body) {
		byte[] b = new byte[bom.length + body.length];
		for (int i = 0; i < bom.length; i++) {
			b[i] = (byte) bom[i];
		}
		System.arraycopy(body, 0, b, bom.length, body.length);
		return b;
	}

	@Test
	public void detectsEachEncodingAndDecodesIt() throws Exception {
		TextDecoder.init();
		byte[] le = withBom(new int[] { 0xFF, 0xFE }, TEXT.getBytes("UTF-16LE"));
		byte[] be = withBom(new int[] { 0xFE, 0xFF }, TEXT.getBytes("UTF-16BE"));
		byte[] utf8Bom = withBom(new int[] { 0xEF, 0xBB, 0xBF }, TEXT.getBytes("UTF-8"));
		assertEquals(1, TextDecoder.detectEncoding(le));
		assertEquals(8, TextDecoder.detectEncoding(be));
		assertEquals(10, TextDecoder.detectEncoding(utf8Bom));
		assertEquals(4, TextDecoder.detectEncoding(TEXT.getBytes("UTF-8")));
		assertEquals(12, TextDecoder.detectEncoding(TEXT.getBytes("GBK")));
		// Empty input detects as 0, the same code that decode answers with null.
		assertEquals(0, TextDecoder.detectEncoding(new byte[0]));

		// The bodies here carry no byte-order mark, so decode must not rely on one being present.
		assertEquals(TEXT, TextDecoder.decode(TEXT.getBytes("UTF-16LE"), 1));
		assertEquals(TEXT, TextDecoder.decode(TEXT.getBytes("UTF-16BE"), 8));
		assertEquals(TEXT, TextDecoder.decode(TEXT.getBytes("UTF-8"), 4));
		assertEquals(TEXT, TextDecoder.decode(TEXT.getBytes("GBK"), 12));
		assertNull("unknown encoding decodes to nothing", TextDecoder.decode(TEXT.getBytes("UTF-8"), 0));
	}

	/** The phone-side GB2312 table (/res/gb2u.dat) gives the same text as the platform's GB2312, without trailing NULs. */
	@Test
	public void legacyTableDecodesGb2312() throws Exception {
		LegacyDecoder d = new LegacyDecoder();
		assertEquals(TEXT, d.convert(TEXT.getBytes("GB2312")));
		// 第 = B5DA, 中 = D6D0, the ideographic space = A1A1
		assertEquals("\u7b2c\u4e2d\u3000", d.convert(new byte[] { (byte) 0xB5, (byte) 0xDA, (byte) 0xD6, (byte) 0xD0, (byte) 0xA1, (byte) 0xA1 }));
		// a lead byte alone at the end of the input is dropped, not read past the array
		assertEquals("ab", d.convert(new byte[] { 'a', 'b', (byte) 0xB5 }));
	}
}
