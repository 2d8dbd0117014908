package com.beldaza.storage.android;

import android.content.SharedPreferences;

import com.beldaza.storage.IBase;

import java.util.Set;

public class UserPrefs extends IBase{
	private final SharedPreferences prefs;
	public UserPrefs(SharedPreferences prefs)
	{
		super();
		this.prefs = prefs;
	}

	/** Save string information
	 *
	 * @param key - key path of this object
	 * @param text - some string object
	 */
	@Override
	public void saveString(String key, String text)
	{
		if (key != null && text != null)
			prefs.edit().putString(key, text).apply();
	}

	/** Save integer information
	 *
	 * @param key - key path of this object
	 * @param value - some integer object
	 */
	@Override
	public void saveInt(String key, int value)
	{
		if(key!=null) prefs.edit().putInt(key,value).apply();
	}

	/** Get string object
	 *
	 * @param key - key path of this object
	 * @return the string representation of object or null value.
	 */
	@Override
	public String getString(String key) {
		Object value = prefs.getAll().get(key);
		return value != null ? value.toString() : null;
	}

	/** Get integer object
	 *
	 * @param key - key path of this object
	 * @return the integer value or -1 if not found.
	 */
	@Override
	public int getInt(String key)
	{
		int ret = -1;
		// As with the java twin, a stored text reads as its number, or -1 if it is not one.
		try {
			ret = Integer.parseInt(getString(key));
		} catch (NumberFormatException e) {
		}
		return ret;
	}

	/**This method clears all saved informations under only passed key
	 * @param keyPath - is a key string to clear this action
	 */
	@Override
	public void clear(String keyPath) {
		prefs.edit().remove(keyPath).apply();
	}

	/**This method clears all saved informations
	 */
	@Override
	public void clearAll() {
		prefs.edit().clear().apply();
	}
	
	/**This method returns a array of key paths found by the list of parent key
	 * @return - array of all stored elements
	 */
	@Override
	public String[] keys() {
		Set<String> keys = prefs.getAll().keySet();
		return keys.toArray(new String[keys.size()]);
	}
}
