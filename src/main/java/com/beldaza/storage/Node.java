package com.beldaza.storage;

import java.util.Arrays;
import java.util.Vector;

/**
 * Views a slice of the parent store: every key is prefixed with this node's name and a backslash.
 * The child names live as a string array under this node's "\" key.
 */
public class Node extends IBase
{
	private static final String childSeparator = "\\";
	/**
	 * The child list key is the separator itself, so a child name list for node "a" is stored
	 * under "a\\".
	 */
	private final static String childSpecialName = childSeparator;
	private final IBase parent;
	private final String name;
	private final String baseName;

	public Node(IBase parent, String name)
	{
		this.parent = parent;
		// Backslashes are turned into "/" and the name is trimmed, so a name can never contain the
		// separator.
		this.name = normNodeName(name);
		// A null parent or null name throws NullPointerException.
		if(this.parent != null && this.name != null) baseName = this.name + childSeparator;
		else throw new NullPointerException();
	}
	
	protected Node(Node node)
	{
		this.parent = node.parent;
		this.name = node.name;
		// baseName is rebuilt from the copied name rather than copied.
		this.baseName = node.name + childSeparator;
	}

	public final IBase getParent()
	{
		return parent;
	}

	public final String getName()
	{
		return name;
	}
	
	/** Save string information
	 *
	 * @param key - key path of this object
	 * @param text - some string object
	 */
	@Override
	public void saveString(String key, String text)
	{
		parent.saveString(baseName + key, text);
	}

	/** Save integer information
	 *
	 * @param key - key path of this object
	 * @param value - some integer object
	 */
	@Override
	public void saveInt(String key, int value)
	{
		parent.saveInt(baseName + key, value);
	}

	/** Get string object
	 *
	 * @param key - key path of this object
	 * @return the string representation of object or null value.
	 */
	@Override
	public String getString(String key)
	{
		return parent.getString(baseName + key);
	}

	/** Get integer object
	 *
	 * @param key - key path of this object
	 * @return the integer value as stored by the parent.
	 */
	@Override
	public int getInt(String key)
	{
		return parent.getInt(baseName + key);
	}

	/**This method clears all saved informations under only passed key
	 * @param keyPath - is a key string to clear this action
	 */
	@Override
	public void clear(String keyPath)
	{
		parent.clear(baseName + keyPath);
	}

	/**This method clears all saved information
	 */
	@Override
	public void clearAll()
	{
		String[] keys = keys();
		for(String prop : keys) clear(prop);
	}
	
	/**This method returns a array of key paths found by the list of parent key
	 * @return - array of all stored elements
	 */
	@Override
	public String[] keys() {
		Vector<String> out = new Vector<String>();
		String[] groupProp = parent.keys();
		for(String prop : groupProp) {
			if(prop.startsWith(baseName)) {
				prop = prop.substring(baseName.length());
				// Array element keys (trailing space) are dropped, so an array, the child list
				// too, is reported once by its length key. For example, "list0 " is hidden and
				// "list" is reported once.
				if (!prop.endsWith(unitSeparator)) out.add(prop);
			}
		}

		//Rebuild a normal array
		String[] ret = new String[out.size()];
		out.toArray(ret);
		return ret;
	}

	/**Get parent node (if exists)
	 * @return - a parent node or null if doesn't exist
	 */
	public Node getParentNode() {
		Node ret = null;
		if(parent instanceof Node) ret = (Node)parent;
		return ret;
	}

	/**Get names of child nodes
	 * @return - list of children names
	 */
	public String[] getChildNames() {
		return this.getStringArray(childSpecialName);
	}

	/**Check whether a child node exists
	 * @param childName - a name of child node
	 * @return - true if the child exists
	 */
	public boolean isChildExist(String childName) {
		boolean ret = false;
		String[] childs = getChildNames();
		if(childs!=null) {
			String name = normNodeName(childName);
			// Compares against the normalised name, so " a\b" matches a stored "a/b".
			for(int i = 0; i < childs.length; i++) if(childs[i].equals(name)) return true;
		}
		return ret;
	}

	/**Rename this node
	 * @param newName - the new node name
	 * @return - this node if the name is unchanged, the renamed node, or null on failure
	 */
	public Node rename(String newName)
	{
		Node ret = this;

		newName = normNodeName(newName);

		// An unchanged normalised name returns this node without touching storage.
		if(!name.equals(newName))
		{
			ret = null;
			// Sibling names are read from the parent's own child list, not this node's. A name
			// that a sibling already has is refused.
			String[] gs = parent.getStringArray(Node.childSpecialName);
			if(gs == null || !Arrays.asList(gs).contains(newName))
			{
				boolean exist = false;
				if(gs != null)
				{
					//Rename childSpecialName
					for(int i = 0; i < gs.length; i++)
					{
						if(gs[i] != null && gs[i].equals(name))
						{
							gs[i] = newName;
							exist = true;
						}
					}
					// Keys are moved only when this node's name was found in the parent's list.
					// Otherwise the result stays null.
					if(exist) {
						parent.saveStringArray(Node.childSpecialName, gs);

						//Rename keys
						String nBaseName = newName + Node.childSeparator;
						// Each key is copied as a string array first, then as a string, then as an
						// int. An int of -1 counts as absent and is not copied.
						String[] okeys = keys();
						for (String prop : okeys) {
							boolean valid = false;
							String[] sarray;
							int inumber;
							String str;

							// Copy the first string arrays value
							if (!valid) {
								try {
									sarray = getStringArray(prop);
									if (sarray != null) {
										parent.saveStringArray(nBaseName + prop, sarray);
										valid = true;
									}
								} catch (Exception ignore) {
								}
							}

							// Copy the first string value
							if (!valid) {
								try {
									str = getString(prop);
									if (str != null) {
										parent.saveString(nBaseName + prop, str);
										valid = true;
									}
								} catch (Exception ignore) {
								}
							}

							// Copy the first integer value
							if (!valid) {
								try {
									inumber = getInt(prop);
									if (inumber != -1) parent.saveInt(nBaseName + prop, inumber);
								} catch (Exception ignore) {
								}
							}

							// remove previous value
							this.clear(prop);
						}

						// This object still points at the old name. Callers must use the returned
						// node.
						ret = new Node(parent, newName);
					}
				}
			}
		}

		return ret;
	}

	/**Get a child node by name
	 * @param childName - a name of child node (may be as path)
	 * @return - child node object
	 */
	public Node getChild(String childName) {
		Node ret = null;
		// Only names already listed as children produce a node, otherwise null.
		if(isChildExist(childName)) {
			try {
				ret = new Node(this, childName);
			} catch (Exception ignore) {
			}
		}
		return ret;
	}

	/**Add a new child node
	 * @param child - a child node that will been connected as child of this node
	 * @return - the operation result
	 */
	public boolean addChild(Node child) {
		boolean ret = false;
		if(child!=null) {
			if(addChildName(child.getName())) ret = true;
		}
		return ret;
	}

	/**Add a new child node
	 * @param childName - a name of child node
	 * @return - a child node of this node
	 */
	public Node addChild(String childName)
	{
		Node ret = null;
		// A duplicate name returns the existing child. A null or blank name returns null.
		if(addChildName(childName))
		{
			try
			{
				ret = new Node(this, childName);
			} catch(Exception ignore) {
			}
		}
		else ret = getChild(childName);
		return ret;
	}

	/**Remove child node
	 * @param child - a child node of this node
	 * @return - the operation result
	 */
	public boolean removeChild(Node child) {
		// The child's own keys are cleared before its name is dropped from the list.
		child.clearAll();
		return removeChild (child.getName());
	}

	/**Remove child node by name
	 * @param childName - a name of child node
	 * @return - the operation result
	 */
	public boolean removeChild(String childName)
	{
		boolean ret = false;
		if(removeChildName(childName)) ret = true;
		return ret;
	}

	/**Add a new child node name
	 * @param childName - a name of child node
	 * @return - the operation result
	 */
	private boolean addChildName(String childName) {
		boolean ret = false;
		String name = normNodeName(childName);
		if(name!=null && name.length()>0) {
			ret = true;
			int curLength = 0;
			String[] gs = getChildNames();
			if(gs!=null) curLength = gs.length;
			curLength++;
			String[] ngs = new String[curLength];
			// Names are copied while checking for a duplicate. A duplicate stops the save and
			// returns false. A new name is appended last.
			if(curLength - 1 > 0)
			{
				for(int i = 0; i < gs.length; i++)
				{
					ngs[i] = gs[i];
					if(gs[i].equals(name))
					{
						ret = false;
						break;
					}
				}
			}
			if(ret)
			{
				ngs[curLength - 1] = name;
				super.saveStringArray(Node.childSpecialName, ngs);
			}
		}
		return ret;
	}

	/**Remove child node name
	 * @param childName - a name of exist child node
	 * @return - the operation result
	 */
	private boolean removeChildName(String childName)
	{
		boolean ret = false;
		String name = normNodeName(childName);
		int nullRef = 0;
		String[] gs = getChildNames();

		if(gs==null || name==null) return ret;

		// Every matching entry is removed and the list is compacted. For example, ["a","b","a"]
		// minus "a" becomes ["b"].
		for(int i = 0; i < gs.length; i++)
		{
			if(gs[i].equals(name))
			{
				ret = true;
				gs[i] = null;
				nullRef++;
			}
		}
		if(ret)
		{
			String[] ngs = new String[gs.length - nullRef];
			int n = 0;
			for (String g : gs)
				if (g != null) {
					ngs[n] = g;
					n++;
				}
			super.saveStringArray(Node.childSpecialName, ngs);
		}
		return ret;
	}

	/**Normalise the node name
	 * @param nodeName - a name of node
	 * @return - a modified node name
	 */
	private String normNodeName(String nodeName)
	{
		String ret = null;
		if(nodeName!=null) {
			// The regex "\\\\" matches one backslash. For example, "x\y " becomes "x/y".
			nodeName = nodeName.replaceAll("\\\\","/");
			ret = nodeName.trim();
		}
		return ret;
	}
}
