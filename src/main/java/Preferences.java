/*
 * Holds settings in one static map for the whole process, so a value stays set until overwritten;
 * a missing key gives the caller's default.
 */
import java.util.HashMap;

/* The program's settings, kept in memory */

public class Preferences {
	private static final HashMap<String, Object> _items = new HashMap<String, Object>();

	public static Object getPreferenceItem(String key, Object defaultValue) {
		return _items.getOrDefault(key, defaultValue);
	}

	public static boolean getBooleanPreferenceItem(String key, boolean defaultValue) {
		return (Boolean) getPreferenceItem(key, defaultValue);
	}

	public static void setPreferenceItem(String key, Object value) {
		_items.put(key, value);
	}
}
