package unnamed;

/** Component carrying a label and a hint text. */
public interface Labeled {
/** Return label text. */	public String getLabel();
/** Return hint text. */	public String getHint();
}
