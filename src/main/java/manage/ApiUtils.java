/*
 * Turns loosely typed JSON values into Java types without throwing.
 */
package manage;

public class ApiUtils {

	public static String getString(Object value) {
		return value == null ? null : value.toString();
	}

	public static boolean getBoolean(Object value) {
		if (value instanceof Boolean) return (Boolean) value;
		// Numbers are truncated first, so 0.5 counts as false and 2.5 as true.
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equals("1"));
	}

	public static Integer getInt(Object value) {
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			// Numbers truncate (3.9 gives 3) and text is trimmed (" 42 " gives 42). Null or any
			// other text gives null.
			return Integer.valueOf(value.toString().trim());
		} catch (Exception e) {
			return null;
		}
	}
}
