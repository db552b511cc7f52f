/*
 * Contract for objects that export their state as a byte array and restore it from one.
 */
package unnamed;

public interface ByteSerializable {

	public abstract byte[]	getData();

	public abstract void setData(byte[] data);

}
