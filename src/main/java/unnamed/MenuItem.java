/*
 * A popup-menu row that measures itself in the constructor from up to four optional parts: a
 * number prefix, a check slot, a label and a trailing icon area. paint walks the same parts left
 * to right so that the drawn content lines up with the measured width. layout places and sizes the
 * row's submenu relative to the parent menu and the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Component {
	int number = 0;
	
	private int index = -1;
	
	private String label;
	
	private PopupMenu parent2;
	
	PopupMenu submenu;
	
	private int height3;
	
	/**
	 * Static, so every row shares it, and each constructor call sets it to 2.
	 */
	private static int padding;
	
	boolean shown = true;


	private boolean showIndex = false;
	
	private boolean showCheck = false;
	
	private boolean showIcon = false;
	
	private boolean selected = false;
	
	public MenuItem(int _number, boolean _showIndex, int _index, boolean _showCheck, String _label, int _labelWidth, PopupMenu _parent, PopupMenu _submenu, boolean _showIcon){
		number = _number;
		index = _index;
		label = _label;
		parent2 = _parent;
		submenu = _submenu;
		padding = 2;
		int _width = padding;
		// Row height is the small font height plus 6 px (padding 2 times 3).
		height3 = AppConfig2.smallFont.getHeight() + padding * 3;
		
		
		// A row numbered 0 or below still reserves the width of "8.", so its label starts in the
		// same column as numbered rows.
		if (_showIndex){
			if (number > 0)
				_width += (AppConfig2.smallFont.stringWidth(number+".") +  padding);
			else
				_width += (AppConfig2.smallFont.stringWidth("8.") + padding);
		}
		showIndex = _showIndex;
		
		if (_showCheck)
			_width += (AppConfig2.baseSize + padding);
		showCheck = _showCheck;
		
		if (_label != null && !_label.equals(""))
		{
			label = _label;
			_width += (_labelWidth + padding);
		}
		else
			_width += (parent2.maxLabelWidth + padding);
		
		showIcon = _showIcon;
		// The icon area is paddingSize wide for a submenu arrow, baseSize wide when the row has an
		// index, and otherwise 2 px.
		if (_showIcon)
		{
			if (submenu != null)
			{
				_width += (AppConfig2.paddingSize);
			}
			else if (index != -1)
				_width += (AppConfig2.baseSize);
			else
				_width += padding;

		}
		_width += padding;

		setWidth(_width);
		setHeight(height3);
		shown = true;
	}
	
	public final void setLabel(String _label){
		label = _label;
	}
	
	/**
	 * The submenu height is capped at the screen height minus 24. Its top aims 15 px above the
	 * parent's bottom edge, is clamped to stay on screen and is never lower than this row's top.
	 * Horizontally it overlaps the parent's right edge by 12 px, pulled left if it would run past
	 * the screen. Focus starts on the middle child.
	 */
	final void layout(){
		int _width;
		int _height = submenu.getHeight2();
		_height = Math.min(_height, MainCanvas.getInstance().getHeight()-4-20);
		int _y;
		
		_y = parent2.getY() + parent2.getHeight2() - 15 - _height;
		_y = Math.min(_y, MainCanvas.getInstance().getHeight() - _height - 2 - 20);
		_y = Math.max(_y, 2);
		_y = Math.min(_y, getY());
		
		_width = submenu.getWidth();
		_width = Math.min(_width, MainCanvas.getInstance().getScreenWidth() - 4);
		
		int _x;
		_x = parent2.getX() + parent2.getWidth()-12;
		_x = Math.min(_x, MainCanvas.getInstance().getScreenWidth() - _width - 10);
		_x = Math.max(_x, 2);
		
		submenu.setX(_x);
		submenu.setY(_y);
		submenu.setLocation(_x, _y, null, 20);

		submenu.setFocus(submenu.children.size()/2);
		submenu.layout();
	}
	
	private static int[] normalColors = {
		0x000000,0xE5D4AC,0x2F5562
	};
	
	private static int[] focusColors = {
		0xFFFFFF,0x5B2A09,0x5B818A
	};
	
	private static int[] selectedColors = {
		0x199BDB,0xF2EBDA,0x2F4249
	};
	
	public final void paint(Graphics g){
		g.setFont(AppConfig2.smallFont);
		final int x = getX();
		final int y = getY();
		// Centers the text vertically, nudged up 1 px and clamped at 0 for rows shorter than the
		// font.
		int _y = (getHeight2() - AppConfig2.smallFont.getHeight()) / 2 - 1;
		if (_y < 0)
			_y = 0;
		if (isFocused()){
			// All three color tables are indexed by AppConfig.skin, so the skin must be 0, 1 or 2.
			g.setColor(selectedColors[AppConfig.skin]);
			g.fillRect(x+2, y+2, getWidth()-4, getHeight2()-4);
			g.setColor(focusColors[AppConfig.skin]);
		}
		else
			g.setColor(normalColors[AppConfig.skin]);

		int _x = x;

		// Content starts 4 px in (padding shifted left by one).
		_x += (padding << 1);
		
		if (showIndex){
			if (number > 0)
			{
				g.drawString(number+".", _x, y + _y, Graphics.TOP | Graphics.LEFT);
				_x += (AppConfig2.smallFont.stringWidth(number+".") + padding);
			}
			else
				_x += (AppConfig2.smallFont.stringWidth("8.") + padding);
		}
		
		if (showCheck){
			int idx = index;
			_x += (AppConfig2.baseSize + padding);
		}
		
		if (label != null && !label.equals(""))
		{
			g.drawString(label, _x, y + _y, Graphics.TOP | Graphics.LEFT);
		}
		// The cursor advances by the parent's widest label, not this label's width, so submenu
		// arrows line up in one column across all rows.
		_x += (parent2.maxLabelWidth + padding);
		
		if (showIcon){
			if (submenu != null){
				//带子菜单时绘制图标
				Icons.drawArrow(g, _x + 2, y + (((getHeight2() - 5) >> 1)));
			}
		}
	}
}
