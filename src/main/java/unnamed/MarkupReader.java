/*
 * Wraps a kXML2 pull parser so that every parser and I/O error surfaces as a PositionedException
 * built with this reader. A caller opens a stream and then steps through it with nextEvent,
 * reading names, attributes and leaf text at start tags. getPosition supplies the parser's
 * location text for messages.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/** 页面标记读取器：kXML2解析器的薄封装 */
public final class MarkupReader {
	private KXmlParser parser = new KXmlParser();

	public final void open(InputStream in, String encoding) throws PositionedException {
		try {
			// Every later call reads from the stream given here.
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new PositionedException(e.getMessage(), this, e);
		}
	}

	/** 当前事件类型：1 文档结束，2 开始标签，3 结束标签 */
	public final int eventType() throws PositionedException {
		try {
			return parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new PositionedException(e.getMessage(), this, e);
		}
	}

	/** 下一个事件；标签未闭合时文档就结束，视为错误 */
	public final int nextEvent() throws PositionedException {
		try {
			// A positive depth at the end of the document means a start tag was never closed.
			if (parser.next() == 1 && parser.getDepth() > 0) {
				throw new PositionedException("unexpected end of document", this, null);
			}
			return parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new PositionedException(e.getMessage(), this, e);
		} catch (IOException e) {
			throw new PositionedException(e.getMessage(), this, e);
		}
	}

	public final String attribute(String ns, String name) {
		return parser.getAttributeValue(ns, name);
	}

	/** 当前标签名 */
	public final String getName() {
		return parser.getName();
	}

	/** 叶子标签的文本内容，读到结束标签为止 */
	public final String nextText() throws PositionedException {
		try {
			// nextText expects the current event to be a start tag and leaves the parser on the
			// matching end tag.
			return parser.nextText();
		} catch (XmlPullParserException e) {
			throw new PositionedException(e.getMessage(), this, e);
		} catch (IOException e) {
			throw new PositionedException(e.getMessage(), this, e);
		}
	}

	public final String getPosition() {
		return parser.getPositionDescription();
	}
}
