/*
 * Abstract component whose width is worked out lazily and cached: a positive width is returned as
 * is, otherwise it is taken as a percentage of the parent's width or from the subclass's own
 * measureWidth.
 */
package unnamed;

public abstract class AbstractWidget extends Component {
	private String widthPercent;
    private String label;
    protected String value;
    /**左边距，取自页面的margin属性**/
	public int index;


    /**
     * Example: widthPercent "50" with a 240-pixel parent gives 120. That value is stored, so later
     * calls return it without asking the parent again.
     */
    public final int getWidth() {
		if (width > 0) {
			return width;
		}
		if (widthPercent == null) {
			width = measureWidth();
		} else {
			width = getParent().getWidth() * Integer.parseInt(widthPercent) / 100;
		}
		return width;
	}

	public abstract int measureWidth();

	/**
	 * "30%" stores "30" as the percentage and leaves width to be computed later. "30" also fixes
	 * width to 30 at once. Null changes nothing.
	 */
	public final void setWidthPercent(String width) {
		if (width != null) {
			if (width.endsWith("%")) {
				this.widthPercent = width.substring(0, width.length() - 1);
			} else {
				this.widthPercent = width;
				this.width = Integer.parseInt(width);
			}
		}
	}

	public final String getLabel2() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	/**
	 * A negative index reads back as 0 and is stored as 0. setIndex ignores negative values, so
	 * they can only arrive by writing the public field.
	 */
	public int getIndex(){
		if(index<0){
			index=0;
		}
		return index;
	}
	public final void setIndex(int index){
		if(index>=0){
			this.index = index;
		}
	}

}
