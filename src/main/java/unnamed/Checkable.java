package unnamed;

public interface Checkable {
	boolean isSelected();

	boolean isEnabled();
}
