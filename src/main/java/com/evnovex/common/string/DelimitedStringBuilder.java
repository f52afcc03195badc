package com.evnovex.common.string;

/** StringBuilder that prepends given delimiter to every append except first. 
 */
public class DelimitedStringBuilder {
	/** Underlying string builder */
	private final StringBuilder sb = new StringBuilder();
	/** Used delimiter */
	private final String delimiter;
	/** Is appended string first */
	private boolean first = true;

	/** Creates empty string with some delimiter */
	public DelimitedStringBuilder(String delimiter) {
		super();
		this.delimiter = delimiter;
	}

	/**
	 * Appends text to StringBuilder prefixed by delimiter, unless wasn't anything appended yet.
	 * 
	 * @param str Appended string.
	 */
	public void append(String str) {
		// The delimiter goes before every piece except the first, so none is ever trailing. For
		// example, "a", "b" and "c" with ", " give "a, b, c".
		if (first) {
			first = false;
		} else {
			sb.append(delimiter);
		}
		// A null str is appended as the text null.
		sb.append(str);
	}

	/** Gets <CODE>String</CODE> representation of internal <CODE>StringBuilder</CODE>.
	 * @return state of the builder.
	 * @see java.lang.StringBuilder#toString()
	 */
	@Override
	public String toString() {
		return sb.toString();
	}
	
}
