/*
 * Holds a shelf entry's category, name, author, cover string and timestamp through plain getters
 * and setters. Once marked recent, its display name and toString return a fixed label instead of
 * the name.
 */
package unnamed;

public final class ShelfItem 
{
	private Triplet category = null;

	private String name   = "";
	private String author = "";
	private String cover = "";
	private long   timestamp     = 0;
	/**
	 * Set only by markRecent and never cleared here, so after that call getDisplayName never
	 * returns the name again.
	 */
	private boolean recent		 = false;
	
	// the argument is ignored; the item is always marked as recent
	public final void markRecent(boolean b)
	{
		this.recent = true;
	}

	public final void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
	
	public final long getTimestamp()
	{
		return this.timestamp;
	}
	
	public final void setCategory(Triplet category)
	{
		this.category = category;
	}
	
	public final Triplet getCategory()
	{
		return this.category;
	}
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public final String getDisplayName()
	{
		return recent? "最近阅读" : name;
	}
	
	public final String getAuthor()
	{
		return this.author;
	}
	
	public final void setAuthor(String author)
	{
		this.author = author;
	}
	
	public final String getCover()
	{
		return this.cover;
	}

	public final void setCover(String cover)
	{
		this.cover = cover;
	}
	
	public final String toString()
	{
		return getDisplayName();
	}
}
