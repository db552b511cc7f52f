/*
 * Holds a reading position and a chapter index. It also offers a reversible-looking byte transform
 * that swaps the two nibbles of each byte and then XORs it with the repeating characters of KEY.
 */
package unnamed;

public class Bookmark {
	public long position = 0; //阅读位置
	public int chapterIndex = 0; //章节下标
	private static final String KEY = "Q9*11q^REaDer%Bs1&#@[";
	
	public Bookmark(TextPager doc, long _position, int chapterIdx){
		position = _position;
		chapterIndex = chapterIdx;
	}
	
	public Bookmark(){
	}
	/**异或值**/
	public static byte[] applyKeyMask(byte[] data) {
		final int len = data.length;
		final int keyLen = KEY.length();
		byte[] result = new byte[len];
		int keyIdx;
		int i;
		byte k, d;
		for (i = 0, keyIdx = 0; i < len; ++i) {
			if (keyIdx >= keyLen) keyIdx = 0;
			k = (byte) KEY.charAt(keyIdx++);
			d = data[i];
			//交换高低4位，然后与key异或
			d = (byte) ((byte) ((d&0x0F)<<4 | (d&0xF0)>>4) ^ k);
			result[i] = d;
		}
		return result;
	}
}
