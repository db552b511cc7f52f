package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the store pages (C1-C4): PageParser reads the markup through MarkupReader into a ScreenNavigator. */
public class MarkupPageTest {
	/**
	 * One row of each kind. "&amp;" in the first link must come out as "&". The link holding an
	 * empty b element is the row expected to be dropped.
	 */
	private static final String PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<page><cmd>page</cmd>\n"
			+ "<data><pageid>chapterlist</pageid><userid>u1</userid><const key=\"$sid$\">s9</const></data>\n"
			+ "<line style=\"blue-line\"><p style=\"14-block-title\">西游记 - 目录</p></line>\n"
			+ "<line><a url=\"http://books.example/read.sc?bookId=1&amp;chapterId=1\" width=\"100%\">第1章</a></line>\n"
			+ "<line><a url=\"http://books.example/x\">broken<b/></a></line>\n"
			+ "<multiline url=\"http://books.example/book/showBookInfo.sc?bookId=1\"><line><p>西游记</p></line><line><p>吴承恩</p></line></multiline>\n"
			+ "<table height=\"60\"><col width=\"50%\"><line><a url=\"http://books.example/a\">甲</a></line></col><col width=\"50%\"><line><a url=\"http://books.example/b\">乙</a></line></col></table>\n"
			+ "<line><a url=\"http://books.example/c?page=2\" width=\"30%\">下一页</a><p width=\"30%\">1/3</p><active url=\"http://books.example/c?page=\" width=\"30%\">跳页</active></line>\n"
			+ "</page>\n";

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start(); // widgets measure text with the device's fonts
	}

	@Test
	public void parsesAttributesRowsAndThePageCounter() throws Exception {
		PageParser parser = new PageParser();
		parser.parse(PAGE.getBytes("UTF-8"));
		ScreenNavigator page = parser.page;
		assertEquals("page", page.getAttribute("cmd"));
		assertEquals("chapterlist", page.getAttribute("pageid"));
		assertEquals("s9", page.getAttribute("$sid$"));
		// title, link, multiline, table, paging row: the line whose link holds an element is dropped
		assertEquals(5, page.stack.children.size());
		assertTrue(page.stack.children.elementAt(2) instanceof MultiLineItem);
		assertTrue(page.stack.children.elementAt(3) instanceof TableElement);
		LabelItem link = (LabelItem) ((Container) page.stack.children.elementAt(1)).children.elementAt(0);
		assertEquals("http://books.example/read.sc?bookId=1&chapterId=1", link.getHint());
		assertFalse("a text row takes no focus", ((Component) page.stack.children.elementAt(0)).isTouchable());
		// pageInfo is static and comes from the paging row's "1/3" text.
		assertEquals("当前页/总页数：1/3", PageParser.pageInfo);
	}

	/** A document cut inside a row, in its text or after a closing tag, ends the parse with the rows read so far. */
	@Test(timeout = 10000)
	public void aBrokenDocumentKeepsTheRowsReadSoFar() throws Exception {
		PageParser parser = new PageParser();
		parser.parse("<page><cmd>page</cmd><line><p>一</p></line><line><p>二</p></line><line><p>三".getBytes("UTF-8"));
		// The third row is cut inside its text and is lost. pageid stays null because no data
		// element came.
		assertEquals(2, parser.page.stack.children.size());
		assertNull(parser.page.getAttribute("pageid"));
		parser.parse("<page><line><p>一</p></line><line><p>二</p>".getBytes("UTF-8"));
		// A row cut after its closing p tag, before its closing line tag, is dropped too, leaving
		// one.
		assertEquals(1, parser.page.stack.children.size());
	}

	/** localactive marks where the reading history goes in; before any row that is row 0. */
	@Test
	public void aHistoryMarkBeforeTheRows() throws Exception {
		PageParser parser = new PageParser();
		parser.parse("<page><data><pageid>index</pageid></data><localactive/><line><p>一</p></line></page>".getBytes("UTF-8"));
		// localactive sits before any line, so the history goes in at row 0.
		assertEquals(0, parser.page.currentIndex);
		assertEquals(1, parser.page.stack.children.size());
	}
}
