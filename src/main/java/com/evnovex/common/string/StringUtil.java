package com.evnovex.common.string;

/** Null-safe checks of strings.
 */
public class StringUtil {

	/** Tells whether the string is null or has no characters.
	 * @param str Checked string.
	 * @return true for null or "".
	 */
	public static boolean isNullOrEmpty(String str) {
		return (str == null) || str.isEmpty();
	}

	/** Tells whether the string is null or empty after trim.
	 * @param str Checked string.
	 * @return true for null or a string of white space only.
	 */
	public static boolean isNullOrEmptyTrim(String str) {
		return (str == null) || str.trim().isEmpty();
	}
}
