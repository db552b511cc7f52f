/*
 * Callback that receives a TextLoader together with the position where a selection starts.
 */
package unnamed;

public interface SelectionListener {
	void onSelect(TextLoader textLoader, int selectionStart);
}
