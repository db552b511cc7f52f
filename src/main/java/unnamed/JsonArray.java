package unnamed;

import java.util.Vector;

/**
 * An ordered sequence of values. Its external text form is a string wrapped
 * in square brackets with commas separating the values.
 */
public final class JsonArray {

	/**
	 * The list where the array's values are kept.
	 */
	private Vector myArrayList;

	/**
	 * Construct an empty array.
	 */
	public JsonArray() {
		this.myArrayList = new Vector();
	}

	/**
	 * Construct an array from a tokener.
	 * 
	 * @param x
	 *            A JsonTokener
	 * @throws JsonException
	 *             If there is a syntax error.
	 */
	public JsonArray(JsonTokener x) throws JsonException {
		this();
		if (x.nextClean() != '[') {
			throw x.syntaxError("A JSONArray text must start with '['");
		}
		if (x.nextClean() == ']') {
			return;
		}
		x.back();
		for (;;) {
			if (x.nextClean() == ',') {
				x.back();
				this.myArrayList.addElement(null);
			} else {
				x.back();
				this.myArrayList.addElement(x.nextValue());
			}
			switch (x.nextClean()) {
			case ';':
			case ',':
				if (x.nextClean() == ']') {
					return;
				}
				x.back();
				break;
			case ']':
				return;
			default:
				throw x.syntaxError("Expected a ',' or ']'");
			}
		}
	}

	/**
	 * Make a string from the contents of this array. The
	 * <code>separator</code> string is inserted between each element. Warning:
	 * This method assumes that the data structure is acyclical.
	 * 
	 * @param separator
	 *            A string that will be inserted between the elements.
	 * @return a string.
	 * @throws JsonException
	 *             If a value cannot be converted.
	 */
	private String join(String separator) throws JsonException {
		int len = this.myArrayList.size();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i += 1) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(JsonResponse.valueToString(this.myArrayList.elementAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Make a JSON text of this array. No whitespace is added. If the text
	 * cannot be produced, null is returned instead.
	 * <p>
	 * Warning: This method assumes that the data structure is acyclical.
	 * 
	 * @return the JSON text of the array, or null.
	 */
	public String toString() {
		try {
			return '[' + join(",") + ']';
		} catch (Exception e) {
			return null;
		}
	}

}
