package unnamed;

/** 文本扫描游标 */
public class TextCursor implements org.apache.regexp.CharacterIterator {

    /** 要进行扫描的文本 */
    private final String text;

    /** 获取指定位置的字符
     * 
     * @param position 字符序号
     * @return 指定位置的字符 */
    public char charAt(int position) {
        return text.charAt(position);
    }

    /** 判断游标是否到达文本末尾
     * 
     * @param position 当前游标位置
     * @return 是否到达文本末尾 */
    public boolean isEnd(int position) {
        // true at or past the end. Negative positions are not the end, and charAt throws for them.
        return (position >= text.length());
    }

    /** 截取子串 */
    public String substring(int beginIndex, int endIndex) {
        return text.substring(beginIndex, endIndex);
    }

    /** 截取子串 */
    public String substring(int beginIndex) {
        return text.substring(beginIndex);
    }

    /** 创建文本扫描游标
     * 
     * @param text 文本 */
    public TextCursor(String text) {
        // text must be non-null, or every method throws NullPointerException.
        this.text = text;
    }
}
