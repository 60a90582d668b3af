package com.privavik.pulse.client.common.winregistry;

import com.privavik.pulse.client.common.shortcut.WindowsRegistryRootKey;

/**
 * Description of Windows registry key 
 */
public class WindowsRegistryKey {
	private static final char SPLITTER = '\\';
	private WindowsRegistryRootKey m_root;
	private String m_path;
	
	/**
	 * Creates new WindowsRegistryKey
	 * 
	 * @param root root key name
	 * @param path path from the root key. Cannot be null. Use empty string to
	 *        refer to root key itself
	 */
	public WindowsRegistryKey(WindowsRegistryRootKey root, String path) {
		// The path is stored as given and never validated. An empty path stands for the root key
		// itself, and makePath and toString test for that by comparing with "". A null path would
		// throw in getName and makePath.
		m_root = root;
		m_path = path;
	}
	
	/**
	 * Creates new WindowsRegistryKey that is a subkey of this key
	 * 
	 * @param subkeyName name of the subkey
	 */
	public WindowsRegistryKey subkey(String subkeyName) {
		return new WindowsRegistryKey(m_root, makePath(subkeyName));
	}

	/**
	 * Creates a path for the subkey
	 * 
	 * @param subkeyName name of the subkey to create path
	 * @return path of the subkey
	 */
	public String makePath(String subkeyName) {
		StringBuffer buffer = new StringBuffer(m_path);
		
		// No splitter goes before the first segment. With the root key's empty path, makePath("A")
		// gives "A", and from "A" it gives "A\B".
		if(!"".equals(m_path)) buffer.append(SPLITTER);
		buffer.append(subkeyName);
		
		return buffer.toString();
	}
	
	/**
	 * @return name of this key without any path
	 */
	public String getName() {
		// lastIndexOf gives -1 when the path has no splitter, so +1 returns the whole path. "A\B"
		// gives "B", and an empty path gives "".
		return m_path.substring(m_path.lastIndexOf(SPLITTER) + 1);
	}
	
	/**
	 * @return full path to this key (excluding root)
	 */
	public String getPath() {
		return m_path;
	}
	
	/**
	 * @return {@link WindowsRegistryRootKey} enum value
	 */
	public WindowsRegistryRootKey getRootKey() {
		return m_root;
	}
	
	/**
	 * @return String representation of the key: the root key followed by the
	 *         path, if any
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The root's own toString starts the text. The splitter is added only for a non-empty
		// path, so the root key alone prints without a trailing backslash.
		StringBuffer buffer = new StringBuffer(m_root.toString());
		
		if(!"".equals(m_path)) {
			buffer.append(SPLITTER);
			buffer.append(m_path);
		}
		
		return buffer.toString();
	}
}
