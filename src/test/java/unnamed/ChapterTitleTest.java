/*
 * Checks TextLoader's private RE field rm, read by reflection from a new instance. Each string in
 * titles must match at index 0 through a TextCursor; each string in others must not.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.apache.regexp.RE;
import org.junit.Test;

/** The rule of 智能断章 (D4): TextLoader's chapter-title pattern, matched through RE over a TextCursor. */
public class ChapterTitleTest {
	@Test
	public void matchesChapterTitlesOnly() throws Exception {
		Field f = TextLoader.class.getDeclaredField("rm");
		f.setAccessible(true);
		RE rm = (RE) f.get(new TextLoader());
		String[] titles = { "第一章 开始", "第 12 章", "正文 第三十五回", "第１２３节", "我第七卷", "\u3000第\u3000三\u3000篇" };
		for (int i = 0; i < titles.length; i++) {
			assertTrue(titles[i], rm.match(new TextCursor(titles[i]), 0));
		}
		String[] others = { "序言", "第一千零一夜", "第十二次" };
		for (int i = 0; i < others.length; i++) {
			assertFalse(others[i], rm.match(new TextCursor(others[i]), 0));
		}
	}
}
