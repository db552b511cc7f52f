/*
 * Two callbacks, one per soft key, each answering with a boolean.
 */
package unnamed;

public interface SoftKeyListener {
	boolean onLeftSoftKey();

	boolean onRightSoftKey();
}
