/*
 * List view over items that adds index lookup, size and membership tests for DownloadItem.
 */
package unnamed;

/** 列表接口 */
public interface BookList extends ItemSource {
	public abstract int indexOf(Object e);
	  
	public abstract int size();
	
	public abstract boolean contains(DownloadItem item);
}
