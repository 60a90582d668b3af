/*
 * Checks how WindowsRegistryKey builds paths, names and text below a root key, and how
 * WindowsRegistryValue picks a registry type and text form for each kind of data and compares
 * values. Equality looks at type and data only, never the name, and a null name or null data
 * throws NullPointerException by the time the value is read as text.
 */
package com.privavik.pulse.client.common.winregistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.shortcut.WindowsRegistryRootKey;
import com.privavik.pulse.client.common.winregistry.WindowsRegistryValue.ValueType;

import org.junit.jupiter.api.Test;

class WindowsRegistryTest {

	@Test
	void keysFromRootAndNestedPaths() {
		// An empty path stands for the root itself: toString is just the root key and the name is
		// empty.
		WindowsRegistryKey root = new WindowsRegistryKey(WindowsRegistryRootKey.HKEY_CURRENT_USER, "");
		assertEquals("HKEY_CURRENT_USER", root.toString());
		assertEquals("", root.getName());

		WindowsRegistryKey software = root.subkey("Software");
		assertEquals("Software", software.getPath());
		assertEquals("Software", software.getName());

		// Each subkey is joined with a backslash; getName is the last segment and toString puts
		// the root key in front.
		WindowsRegistryKey app = software.subkey("Vendor").subkey("App");
		assertEquals("Software\\Vendor\\App", app.getPath());
		assertEquals("App", app.getName());
		assertEquals("HKEY_CURRENT_USER\\Software\\Vendor\\App", app.toString());
		assertEquals(WindowsRegistryRootKey.HKEY_CURRENT_USER, app.getRootKey());
	}

	@Test
	void stringValueOfEachType() {
		assertEquals("text", new WindowsRegistryValue("n", "text").getStringValue());
		assertEquals("42", new WindowsRegistryValue("n", 42).getStringValue());
		assertEquals("9000000000", new WindowsRegistryValue("n", 9000000000L).getStringValue());
		// Each string of a multi-string value follows a newline, so {a, b} gives "\na\nb"; bytes
		// print as signed decimals each after a space, so {1, -1} gives " 1 -1".
		assertEquals("\na\nb", new WindowsRegistryValue("n", ValueType.REG_MULTI_SZ, new String[] { "a", "b" }).getStringValue());
		assertEquals(" 1 -1", new WindowsRegistryValue("n", new byte[] { 1, -1 }).getStringValue());
		// toString joins name, type and text with colons.
		assertEquals("n:REG_DWORD:42", new WindowsRegistryValue("n", 42).toString());
	}

	@Test
	void booleanAndNumberConstructorsStoreTheirTypesData() {
		// true is stored as REG_DWORD 1, so it equals an int value of 1; false gives 0.
		WindowsRegistryValue flag = new WindowsRegistryValue("n", true);
		assertEquals("n:REG_DWORD:1", flag.toString());
		assertTrue(flag.equals(new WindowsRegistryValue("n", 1)));
		assertEquals("0", new WindowsRegistryValue("n", false).getStringValue());
		// A single byte becomes one-byte REG_BINARY data, equal to an array holding just that
		// byte.
		assertEquals("n:REG_BINARY: 5", new WindowsRegistryValue("n", (byte) 5).toString());
		assertTrue(new WindowsRegistryValue("a", (byte) 5).equals(new WindowsRegistryValue("b", new byte[] { 5 })));
		// Floats and doubles are stored as their little-endian IEEE bytes: 1.0f is 0x3F800000,
		// giving 0, 0, -128, 63; 1.0d is 0x3FF0000000000000, giving six zeros, then -16, 63.
		assertEquals(" 0 0 -128 63", new WindowsRegistryValue("n", 1.0f).getStringValue());
		assertTrue(new WindowsRegistryValue("a", 1.5f).equals(new WindowsRegistryValue("b", 1.5f)));
		assertEquals(" 0 0 0 0 0 0 -16 63", new WindowsRegistryValue("n", 1.0d).getStringValue());
		assertFalse(new WindowsRegistryValue("a", 1.0d).equals(new WindowsRegistryValue("a", 2.0d)));
	}

	@Test
	void equalsComparesTypeAndData() {
		// The names differ, but equal type and data make the values equal.
		assertTrue(new WindowsRegistryValue("a", "x").equals(new WindowsRegistryValue("b", "x")));
		assertFalse(new WindowsRegistryValue("a", "x").equals(new WindowsRegistryValue("a", "y")));
		assertTrue(new WindowsRegistryValue("a", 1).equals(new WindowsRegistryValue("a", 1)));
		// An int value is REG_DWORD and a long value has another type, so equal numbers still
		// differ.
		assertFalse(new WindowsRegistryValue("a", 1).equals(new WindowsRegistryValue("a", 1L)));
		assertTrue(new WindowsRegistryValue("a", 7L).equals(new WindowsRegistryValue("a", 7L)));
		// String and byte arrays are compared element by element, so separate arrays with the same
		// contents match, and a shorter array does not.
		assertTrue(new WindowsRegistryValue("a", ValueType.REG_MULTI_SZ, new String[] { "p", "q" })
				.equals(new WindowsRegistryValue("a", ValueType.REG_MULTI_SZ, new String[] { "p", "q" })));
		assertFalse(new WindowsRegistryValue("a", ValueType.REG_MULTI_SZ, new String[] { "p", "q" })
				.equals(new WindowsRegistryValue("a", ValueType.REG_MULTI_SZ, new String[] { "p" })));
		assertTrue(new WindowsRegistryValue("a", new byte[] { 1, 2 }).equals(new WindowsRegistryValue("a", new byte[] { 1, 2 })));
		assertFalse(new WindowsRegistryValue("a", new byte[] { 1, 2 }).equals(new WindowsRegistryValue("a", new byte[] { 1, 3 })));
	}

	@Test
	void nullNameOrDataThrows() {
		// The lambda covers both the constructor and the text call, so the test passes whichever
		// one throws.
		assertThrows(NullPointerException.class, () -> new WindowsRegistryValue(null, "x").getStringValue());
		assertThrows(NullPointerException.class, () -> new WindowsRegistryValue("n", (String) null).toString());
	}
}
