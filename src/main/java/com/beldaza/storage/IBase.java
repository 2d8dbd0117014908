package com.beldaza.storage;

public abstract class IBase {
	/**
	 * A single space marks array element keys. For example, "list" holding two items is stored as
	 * "list"=2, "list0 " and "list1 ".
	 */
	protected static final String unitSeparator = " ";
	public abstract int getInt(String key);
	public abstract String getString(String key);
	public abstract void saveInt(String key, int value);
	public abstract void saveString(String key, String value);

	/**This method clears all saved informations under only passed key
	 * @param keyPath - is a key string to clear this action
	 */
	public abstract void clear(String keyPath);

	/**This method clears all saved information
	 */
	public abstract void clearAll();
	
	/**Save array of strings
	 * 
	 * @param keyPath
	 * @param values
	 */
	public void saveStringArray(String keyPath, String[] values) {
		// A null array writes nothing and leaves any previous entries under keyPath in place.
		if(values!=null)
		{
			saveInt(keyPath, values.length);
			for(int i = 0; i < values.length; i++) saveString(keyPath + i + unitSeparator, values[i]);
		}
	}

	/**Get array of strings
	 * 
	 * @param keyPath
	 * @return - array of strings or null
	 */
	public String[] getStringArray(String keyPath)
	{
		String[] out = null;
		int length = getInt(keyPath);
		// A negative length (UserPrefs returns -1 for a missing key) yields null. Zero yields an
		// empty array.
		if(length>=0)
		{
			out = new String[length];
			for(int i = 0; i < out.length; i++) out[i] = getString(keyPath + i + unitSeparator);
		}
		return out;
	}
	
	/**This method returns a array of key paths found by the list of parent key
	 * @return - array of all stored elements
	 */
	public abstract String[] keys();
}
