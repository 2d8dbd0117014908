package com.beldaza.storage.java;

import com.beldaza.storage.IBase;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class UserPrefs extends IBase{
	private final Preferences prefs;
	public UserPrefs()
	{
		super();
		// The default store is a user preferences node named after this class.
		prefs = Preferences.userRoot().node(UserPrefs.class.getName());
	}
	public UserPrefs(Preferences prefs)
	{
		super();
		if(prefs!=null) this.prefs = prefs;
		else this.prefs = Preferences.userRoot().node(UserPrefs.class.getName());
	}

	/** Save string information
	 *
	 * @param key - key path of this object
	 * @param text - some string object
	 */
	@Override
	public void saveString(String key, String text)
	{
		// Preferences rejects null values and keys over 80 characters. Node prefixes lengthen
		// keys, so deep nesting can reach that limit.
		if (key != null && text != null)
			prefs.put(key, text);
	}

	/** Save integer information
	 *
	 * @param key - key path of this object
	 * @param value - some integer object
	 */
	@Override
	public void saveInt(String key, int value)
	{
		if(key!=null) prefs.putInt(key,value);
	}

	/** Get string object
	 *
	 * @param key - key path of this object
	 * @return the string representation of object or null value.
	 */
	@Override
	public String getString(String key) {
		// A null key throws NullPointerException inside Preferences.
		return prefs.get(key, null);
	}

	/** Get integer object
	 *
	 * @param key - key path of this object
	 * @return the integer value or -1 if not found.
	 */
	@Override
	public int getInt(String key)
	{
		// A stored -1 cannot be told apart from a missing key. A non-numeric stored string also
		// reads as -1.
		return prefs.getInt(key, -1);
	}

	/**This method clears all saved informations under only passed key
	 * @param keyPath - is a key string to clear this action
	 */
	@Override
	public void clear(String keyPath) {
		// Only the exact key is removed. Array elements stored under keyPath plus index remain.
		prefs.remove(keyPath);
	}

	/**This method clears all saved informations
	 */
	@Override
	public void clearAll() {
		try {
			// Removes this node's keys but not its child preference nodes. A backing store failure
			// is printed and ignored.
			prefs.clear();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**This method returns a array of key paths found by the list of parent key
	 * @return - array of all stored elements
	 */
	@Override
	public String[] keys() {
		String[] ret = null;
		try {
			ret = prefs.keys();
		} catch (BackingStoreException e) {
			e.printStackTrace();
			// On failure an empty array is returned, so callers can iterate without a null check.
			ret = new String[]{};
		}
		return ret;
	}
}
