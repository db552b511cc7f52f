/*
 * Builds a ScreenNavigator from a UTF-8 markup byte array by walking MarkupReader events, where 1
 * ends the document, 2 is a start tag and 3 an end tag. The data and cmd tags set page attributes,
 * localactive records an index, and line, multiline and table tags become containers appended to a
 * ScrollList that is created on first use. Each parseX helper reads the attributes of the current
 * start tag, then consumes events up to its own end tag, so the caller resumes after that element.
 * Errors are printed and give null items or a partly filled page, and the static pageInfo is
 * shared by every parser.
 */
package unnamed;

import java.io.ByteArrayInputStream;

/** Page解析类 */
public final class PageParser {

    public static String pageInfo;

    public ScreenNavigator page = null;

    // 事件类型：1 文档结束，2 开始标签，3 结束标签
    public final void parse(byte[] aData) {
        // A fresh navigator is made per call, so even a failed parse leaves a non-null page
        // holding whatever was read before the error.
        page = new ScreenNavigator();
        ByteArrayInputStream reader = null;

        try {
            // Set input
            MarkupReader markupReader = new MarkupReader();
            reader = new ByteArrayInputStream(aData);
            markupReader.open(reader, "UTF-8");
            String tagName;

            // The loop starts from the reader's current event rather than advancing first, so the
            // event left by open is handled too.
            int eventCode = markupReader.eventType();
            do {
                if (2 == eventCode) {
                    if ((tagName = readTagName(markupReader)).equals("data")) {
                        parseData(markupReader);
                    } else if (tagName.equals("datapage")) {
                    	
                    } else if (tagName.equals("cmd")) {
                    	String cmd = null;
                    	try {
                    		// The command is lowercased; if reading its text throws, cmd stays
                    		// null and null is what gets stored.
                    		cmd = markupReader.nextText().toLowerCase();	
						} catch (Exception e) {
							
							e.printStackTrace();
						}
                        
                        page.setAttribute("cmd", cmd);
                    } else if (tagName.equals("page")) {
                    	
                    } else if (tagName.equals("localactive")) {
                        // Records the navigator's size at the moment this tag is reached.
                        page.currentIndex = page.size();
                    } else {
                        Container container = null;
                        // The tag name is read again from the same start tag, which decides the
                        // container kind; other unknown tags add nothing.
                        if ((tagName = readTagName(markupReader)).equals("line")) {
                            container = parseLine(markupReader);
                        } else if (tagName.equals("multiline")) {
                            container = parseMultiline(markupReader);
                        } else if (tagName.equals("table")) {
                            container = parseTable(markupReader);
						}

                        if (container != null) {
                            // The list is created lazily, so a page with no line, multiline or
                            // table keeps a null stack.
                            if (page.stack == null) {
                                page.stack = new ScrollList();
                            }
                            page.stack.addChild(container);
                        }
					}
				}
            } while ((eventCode = markupReader.nextEvent()) != 1);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		finally {
			try {
				// A failure while closing is swallowed; the page built so far is kept.
				reader.close();
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * 解析出line标签内的内容
	 * 
	 * @param iReader
	 * @return
	 */
	private MenuList parseLine(MarkupReader iReader) {
		try {
			MenuList menuList = new MenuList();

			// style becomes the title; a missing height turns into -1 through parseIntOrDefault.
			menuList.setTitle(iReader.attribute(null, "style"));
			menuList.setHeight(parseIntOrDefault(iReader.attribute(null,
					"height")));

			String currentTag = "line";

			// Starts at the line start tag itself, which matches no child tag, and stops only at
			// the end tag named line, so end tags of children are passed over.
			for (int eventCode = iReader.eventType();; eventCode = iReader
					.nextEvent()) {
				if (2 == eventCode) {
					currentTag = readTagName(iReader);

					if (currentTag.equals("p")) {
						ParagraphElement element = parseParagraph(iReader);
						// A paragraph wrapping to more than one line makes the whole line
						// auto-size its height.
						if (element.getLineCount() > 1)
							menuList.setAutoSize(true);// 因为文本超过一行，需要自动伸缩行高

						// 如果是书城阅读历史，增加标记
						String text = element.getText();
						// This exact text marks the line as finished.
						if ("书城阅读历史".equals(text)) {
							menuList.setFinished(true);
						}

						menuList.addChild(element);
					} else if (currentTag.equals("a")) {
						menuList.addChild(parseLink(iReader));
					} else if (currentTag.equals("i")) {
						menuList.addChild(parseImage(iReader));
					} else if (currentTag.equals("button")) {
						menuList.addChild(parseButton(iReader));
					} else if (currentTag.equals("active")) {
						menuList.addChild(parseActive(iReader));
					}
				}
				if (3 == eventCode) {
					currentTag = readTagName(iReader);
					if (3 == eventCode && currentTag.equals("line"))
						break;
				}
			}
			return menuList;
		} catch (Exception e) {
			
			e.printStackTrace();
			// A null result is dropped by parse, which only adds non-null containers.
			return null;
		}
	}

	private ParagraphElement parseParagraph(MarkupReader iReader) {
		try {
			ParagraphElement paragraph = new ParagraphElement();

			// align goes to the label, style to the value and margin to index, with -1 when margin
			// is missing.
			paragraph.setLabel(iReader.attribute(null, "align"));
			paragraph.setValue(iReader.attribute(null, "style"));
			paragraph.setWidthPercent(iReader.attribute(null, "width"));
			paragraph.index = parseIntOrDefault(iReader.attribute(null,
					"margin"));
			paragraph.setSpan(parseIntOrDefault(iReader.attribute(null, "span")));

			String content = iReader.nextText();

			// 如果解析到了页数信息
			if (content.indexOf("/") != -1) {
				pageInfo = "当前页/总页数：" + content;

				int pos = content.indexOf("/");

				String current = content.substring(0, pos);
				content.substring(pos + 1);

				current += "";
				content = current;
			}

			paragraph.setText(content);
			return paragraph;
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	private LabelItem parseLink(MarkupReader iReader) {
		try {
			LabelItem item = new LabelItem();

			// Same attribute mapping as a paragraph, plus padding, url as the hint and focus,
			// which counts only when it is exactly "true".
			item.setLabel(iReader.attribute(null, "align"));
			item.setValue(iReader.attribute(null, "style"));
			item.setWidthPercent(iReader.attribute(null, "width"));
			item.index = parseIntOrDefault(iReader.attribute(null, "margin"));
			item.setPadding(parseIntOrDefault(iReader.attribute(null, "padding")));
			item.setHint(iReader.attribute(null, "url"));
			String fosuc = iReader.attribute(null, "focus");
			item.setPressed("true".equals(fosuc));
			item.setText(iReader.nextText());
			return item;
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解析button文字 解析出button内容
	 * 
	 * @param iReader
	 * @return
	 */
	private ButtonWidget parseButton(MarkupReader iReader) {
		try {
			// All attributes are read before nextText, which moves the reader on from the start
			// tag.
			String align = iReader.attribute(null, "align");
			String style = iReader.attribute(null, "style");
			String width = iReader.attribute(null, "width");
			int margin = parseIntOrDefault(iReader.attribute(null, "margin"));
			String url = iReader.attribute(null, "url");
			String focus = iReader.attribute(null, "focus");
			ButtonWidget button = new ButtonWidget();
			String text = iReader.nextText();

			// 如果解析到“开通vip” 则直接忽略
			if (text.equals("开通vip")) {
				button.setWidthPercent(null);
				button.setText(null);
				
			}
			else {
				button.setLabel(align);
				button.setValue(style);
				button.setWidthPercent(width);
				button.index = margin;
				button.setHint(url);
				button.setPressed("true".equals(focus));
				button.setText(text);
			}

			return button;
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	private Component parseActive(MarkupReader iReader) {
		try {
			String align = iReader.attribute(null, "align");
			String style = iReader.attribute(null, "style");
			String width = iReader.attribute(null, "width");
			int margin = parseIntOrDefault(iReader.attribute(null, "margin"));
			String url = iReader.attribute(null, "url");
			String focus = iReader.attribute(null, "focus");
			iReader.attribute(null, "onclick");
			iReader.attribute(null, "alt_url");
        
            String phone = iReader.attribute(null,"phone");
            String smsport = iReader.attribute(null,"smsport");
            String smscontent = iReader.attribute(null,"smscontent");
			String text = iReader.nextText();
			// The style chooses the item type, ignoring case: search, openvip, logout and login
			// each get their own class and anything else becomes a jump-page button. For example
			// style="Search" gives a SearchElement.
			if ("search".equalsIgnoreCase(style)) {
				SearchElement element = new SearchElement();
				element.setLabel(align);
				element.setWidthPercent(width);
				element.setIndex(margin);
				element.setHint(url);
				element.setPressed("true".equalsIgnoreCase(focus));
				element.setText(text);
				return element;
			}
            // Only this branch uses the phone, smsport and smscontent attributes, passing smsport
            // on as the verify code.
            if("openvip".equalsIgnoreCase(style)){
            	VipElement vip = new VipElement();
            	vip.setPhoneNumber(phone);
            	vip.setVerifyCode(smsport);
            	vip.setSmsContent(smscontent);
            	vip.setLabel(align);
				vip.setWidthPercent(width);
				vip.setIndex(margin);
				vip.setHint(url);
				vip.setPressed("true".equalsIgnoreCase(focus));
				vip.setText(text);
				return vip;
            }
            if("logout".equalsIgnoreCase(style)){
            	LogoutItem logout = new LogoutItem();
            	logout.setLabel(align);
            	logout.setWidthPercent(width);
            	logout.setIndex(margin);
            	logout.setHint(url);
            	logout.setPressed("true".equalsIgnoreCase(focus));
            	logout.setText(text);
            	return logout;
            }
			else if("login".equalsIgnoreCase(style)){
				// As in parseButton, this text gives an empty button; otherwise a login item is
				// built, with no pressed state set.
				if (text.equals("开通vip")) {
					ButtonWidget button = new ButtonWidget();
					button.setWidthPercent(null);
					button.setText(null);
					return button;
				}
				LoginItem loginitem = new LoginItem();
				loginitem.setLabel(align);
				loginitem.setWidthPercent(width);
            	loginitem.setHint(url);
            	loginitem.setText(text);
            	loginitem.setIndex(margin);
            	return loginitem;
			}
			else {
				// In this fallback button focus must be exactly "true", while the branches above
				// compare it ignoring case.
				ButtonWidget button = new ButtonWidget();

				button.setLabel(align);
				button.setWidthPercent(width);
				button.setText(text);
				
				button.setLabel(align);
				button.setIndex(margin);
				button.setJumpPage(true);
				button.setIndex(margin);
				button.setHint(url);
				button.setPressed("true".equals(focus));
				button.setJumpPage(true);
				return button;
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解析图片
	 * 
	 * @param iReader
	 * @return
	 */
	private ImageDecorator parseImage(MarkupReader iReader) {
		try {
			ImageDecorator image = new ImageDecorator();
			String width = iReader.attribute(null, "width");
			// width and height are parsed directly, so a non-numeric value throws and the whole
			// image comes back null.
			if (width != null) {
				image.setWidth2(Integer.parseInt(width));
			}
			String height = iReader.attribute(null, "height");
			if (height != null) {
				image.setHeight2(Integer.parseInt(height));
			}
			image.setLabel(iReader.attribute(null, "align"));
			image.setValue(iReader.attribute(null, "style"));
			image.setLocalName(iReader.attribute(null, "local"));
			iReader.attribute(null, "url");
			image.index = parseIntOrDefault(iReader.attribute(null, "margin"));
			String localName = image.getLocalName();

			// A missing or blank local name leaves no image; otherwise the picture is loaded from
			// the cache under "/res/" plus that name.
			if (localName == null || localName.trim().length() == 0) {

				image.image = null;
			} else {
				// 设置好Label，在ImageCache的地址，加载图片
				image.image = ImageCache.loadCachedImage("/res/" + localName);
			}

			return image;
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	private MultiLineItem parseMultiline(MarkupReader iReader) {
		try {
			MultiLineItem multilineItem = new MultiLineItem();
			// The url attribute is stored as the title and focus="true" marks the block as
			// pressed.
			multilineItem.setTitle(iReader.attribute(null, "url"));
			multilineItem.setPressed("true".equals(iReader.attribute(null,
					"focus")));
			String currentTag = "multiline";

			for (int eventCode = iReader.eventType();; eventCode = iReader
					.nextEvent()) {

				// Each nested line is handed to parseLine, which consumes it up to its own end
				// tag.
				if (2 == eventCode && (currentTag = readTagName(iReader)).equals("line"))
					multilineItem.addChild(parseLine(iReader));

				if (3 == eventCode) {
					currentTag = readTagName(iReader);
				}

				if (3 == eventCode && currentTag.equals("multiline"))
					break;
			}
			return multilineItem;
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	private void parseData(MarkupReader iReader) {
		try {
			String currentTag = "data";

			// Advances past the data start tag before looking at children.
			int eventCode = iReader.nextEvent();
			do {
				if (2 == eventCode) {
					currentTag = readTagName(iReader);

					// A const child is stored under its key attribute; any other child is stored
					// under its tag name, so a title child holding X sets "title" to X.
					if ("const".equals(currentTag)) {
						String key = iReader.attribute(null, "key");
						String value = iReader.nextText();
						page.setAttribute(key, value);
					} else {
						String value = iReader.nextText();
						page.setAttribute(currentTag, value);
					}
				}

				// nextText leaves the reader on the child's end tag, so this step moves on to the
				// next event; only the end tag named data ends the loop.
				if ((eventCode = iReader.nextEvent()) == 3) {
					currentTag = readTagName(iReader);
				}
			} while (3 != eventCode || !currentTag.equals("data"));
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * 解析段落div布局
	 * 
	 * @param iReader
	 * @return
	 */
	private TableElement parseTable(MarkupReader iReader) {
		try {
			TableElement table = new TableElement();
			String span = iReader.attribute(null, "span");
			String height = iReader.attribute(null, "height");
			table.setHeight(parseIntOrDefault(height));
			// span is parsed only as a check: a non-numeric value throws and the table comes back
			// null.
			if (span != null)
				Integer.parseInt(span);

			String currentTag = "table";

			for (int eventCode = iReader.eventType();; eventCode = iReader
					.nextEvent()) {
				// Each col start tag becomes a column parsed with the table's span text.
				if (2 == eventCode && (currentTag = readTagName(iReader)).equals("col"))
					table.addColumn(parseColumn(iReader, span));

				if (3 == eventCode) {
					currentTag = readTagName(iReader);
				}

				if (3 == eventCode && currentTag.equals("table"))
					break;
			}
			return table;
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解析列数据
	 * 
	 * @param iReader
	 * @param blankSpan
	 * @return
	 */
	private WidgetPanel parseColumn(MarkupReader iReader, String blankSpan) {
		try {
			WidgetPanel column = new WidgetPanel();

			column.setWidthPercent(iReader.attribute(null, "width"));

			// The same span check as in parseTable; a bad value makes this column null.
			if (blankSpan != null)
				Integer.parseInt(blankSpan);

			String currentTag = "col";

			for (int eventCode = iReader.eventType();; eventCode = iReader
					.nextEvent()) {
				if (2 == eventCode && (currentTag = readTagName(iReader)).equals("line"))
					column.addChild(parseLine(iReader));

				if (3 == eventCode) {
					currentTag = readTagName(iReader);
				}

				if (3 == eventCode && currentTag.equals("col"))
					break;
			}
			return column;
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	private static String readTagName(MarkupReader iReader) {
		try {
			// Returns the lowercased name only while on a start or end tag, and "" on any other
			// event; if getName gives null, toLowerCase throws and null is returned.
			String tagName = iReader.getName().toLowerCase();
			return tagName != null
					&& !tagName.equals("")
					&& (iReader.eventType() == 3 || iReader.eventType() == 2) ? tagName
					.toLowerCase()
					: "";
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}

	private static int parseIntOrDefault(String number) {
		try {
			// Null or "" give -1, and so does a non-numeric value after its stack trace is
			// printed: "12" gives 12, "abc" gives -1. A literal "-1" can't be told apart from a
			// missing value.
			return number == null || number.equals("") ? -1
					: Integer.parseInt(number);
		} catch (Exception e) {
			
			e.printStackTrace();
			return -1;
		}
	}
}
