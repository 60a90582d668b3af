package com.privavik.pulse.client.common.winregistry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/**
 * Registry value
 */
public class WindowsRegistryValue {
	/***************************************************************************
	 * LOCAL TYPES
	 **************************************************************************/

	/**
	 * Values of the type of the data
	 */
	public enum ValueType {
		REG_NONE, REG_SZ, REG_EXPAND_SZ, REG_BINARY, REG_DWORD, REG_DWORD_BIG_ENDIAN, REG_DWORD_LITTLE_ENDIAN, REG_LINK, REG_MULTI_SZ, REG_RESOURCE_LIST, REG_FULL_RESOURCE_DESCRIPTOR, REG_RESOURCE_REQUIREMENTS_LIST, REG_QWORD;
	}

	/***************************************************************************
	 * MEMBERS
	 **************************************************************************/

	/**
	 * The name of the value
	 */
	String m_name;

	/**
	 * Type of the registry value
	 */
	ValueType m_type;

	/**
	 * The data of the registry value. One of [byte, boolean, int, long, float,
	 * double,string,string[],byte[]]. The mapping to the ValueType is the
	 * following: <table order=1>
	 * <tr>
	 * <td>ValueType.REG_NONE</td>
	 * <td>byte[]</td>
	 * </tr>
	 * <tr>
	 * <td>ValueType.REG_SZ</td>
	 * <td>String</td>
	 * </tr>
	 * <tr>
	 * <td>ValueType.REG_EXPAND_SZ</td>
	 * <td>String</td>
	 * </tr>
	 * <tr>
	 * <td>ValueType.REG_BINARY</td>
	 * <td>byte[]</td>
	 * </tr>
	 * <tr>
	 * <td>ValueType.REG_DWORD</td>
	 * <td>int</td>
	 * </tr>
	 * <tr>
	 * <td>ValueType.REG_MULTI_SZ</td>
	 * <td>String[]</td>
	 * </tr>
	 * <tr>
	 * <td>ValueType.REG_QWORD</td>
	 * <td>long</td>
	 * </tr>
	 * </table>
	 */
	Object m_data;

	/***************************************************************************
	 * CONSTRUCTORS
	 **************************************************************************/

	public WindowsRegistryValue() {
		// The default is an unnamed REG_SZ with no data. Every other constructor chains here
		// first, so m_type is never null.
		m_name = "";
		m_type = ValueType.REG_SZ;
		m_data = null;
	}

	/**
	 * Set the data and leave everything else with default values
	 */
	public WindowsRegistryValue(Object data) {
		this();
		m_data = data;
	}

	/**
	 * Create Windows registry value with two fields set
	 * 
	 * @param name Name of the value
	 * @param data data of the value
	 */
	public WindowsRegistryValue(String name, Object data) {
		this();
		m_name = name;
		m_data = data;
	}

	/**
	 * Create windows registry value
	 * 
	 * @param name Name of the value
	 * @param type Type of the data. Cannot be null.
	 * @param data Data, stored as is
	 */
	public WindowsRegistryValue(String name, ValueType type, Object data) {
		this();

		// The check comes after this(), so m_type already holds REG_SZ before the throw. Callers
		// still never get a null type, because the exception aborts construction.
		if (type == null) {
			throw new NullPointerException("ValueType cannot be null");
		}

		m_name = name;
		m_type = type;
		m_data = data;
	}

	/**
	 * Creates a REG_BINARY value
	 * 
	 * @param name name of the value
	 * @param data byte[] data
	 */
	public WindowsRegistryValue(String name, byte[] data) {
		this(name, ValueType.REG_BINARY, data);
	}

	/**
	 * Creates a REG_DWORD value holding 1 for true and 0 for false
	 * 
	 * @param name name of the value
	 * @param value Boolean data
	 */
	public WindowsRegistryValue(String name, boolean value) {
		// REG_DWORD data is an Integer, so the boolean is stored as 1 or 0 and equals a value made
		// from that int.
		this(name, ValueType.REG_DWORD, new Integer(value ? 1 : 0));
	}

	/**
	 * Creates a REG_BINARY value holding the byte
	 * 
	 * @param name name of the value
	 * @param value Byte data
	 */
	public WindowsRegistryValue(String name, byte value) {
		// The byte, float and double constructors store byte[] under REG_BINARY, as the table on
		// m_data asks. Numbers are laid out least significant byte first, as in REG_DWORD and
		// REG_QWORD.
		this(name, ValueType.REG_BINARY, new byte[] { value });
	}

	/**
	 * Creates a REG_DWORD value
	 * 
	 * @param name name of the value
	 * @param value int data
	 */
	public WindowsRegistryValue(String name, int value) {
		this(name, ValueType.REG_DWORD, new Integer(value));
	}

	/**
	 * Creates a REG_QWORD value
	 * 
	 * @param name name of the value
	 * @param value long data
	 */
	public WindowsRegistryValue(String name, long value) {
		this(name, ValueType.REG_QWORD, new Long(value));
	}

	/**
	 * Creates a REG_SZ value
	 * 
	 * @param name name of the value
	 * @param data String data
	 */
	public WindowsRegistryValue(String name, String data) {
		this(name, ValueType.REG_SZ, data);
	}

	/**
	 * Creates a REG_BINARY value holding the four bytes of a float
	 * 
	 * @param name name of the value
	 * @param value Float data
	 */
	public WindowsRegistryValue(String name, float value) {
		this(name, ValueType.REG_BINARY, ByteBuffer.allocate(Float.BYTES).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array());
	}

	/**
	 * Creates a REG_BINARY value holding the eight bytes of a double
	 * 
	 * @param name name of the value
	 * @param value Double data
	 */
	public WindowsRegistryValue(String name, double value) {
		this(name, ValueType.REG_BINARY, ByteBuffer.allocate(Double.BYTES).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array());
	}

	/***************************************************************************
	 * PUBLIC METHODS
	 **************************************************************************/

	// ################ ACCESSORS #############################################

	/**
	 * @return the name of the value
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @param name name of the value
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * @return type of the data
	 */
	public ValueType getType() {
		return m_type;
	}

	/**
	 * Sets the type of the data
	 * 
	 * @param type of the data
	 */
	public void setType(ValueType type) {
		if (type == null) {
			throw new NullPointerException("ValueType cannot be a null");
		}
		m_type = type;
	}

	/**
	 * @return data for the value
	 */
	public Object getData() {
		return m_data;
	}

	/**
	 * Sets the data for the value
	 * 
	 * @param data value (One of [byte, boolean, int, long, float, double,string,
	 *        string[],byte[]]
	 */
	public void setData(Object data) {
		// The data is stored without being checked against m_type. The table on m_data is the only
		// contract, and a mismatch shows up only later as a ClassCastException in equals or
		// getStringValue.
		m_data = data;
	}

	/**
	 * Sets the data for the value
	 * 
	 * @param data Byte value
	 */
	public void setData(byte data) {
		setData(new Byte(data));
	}

	/**
	 * Sets the data for the value
	 * 
	 * @param data Boolean value
	 */
	public void setData(boolean data) {
		setData(new Boolean(data));
	}

	/**
	 * Sets the data for the value
	 * 
	 * @param data Int value for REG_DWORD
	 */
	public void setData(int data) {
		setData(new Integer(data));
	}

	/**
	 * Sets the data for the value
	 * 
	 * @param data Long value for REG_QWORD
	 */
	public void setData(long data) {
		setData(new Long(data));
	}

	/**
	 * Sets the data for the value
	 * 
	 * @param data Float value
	 */
	public void setData(float data) {
		setData(new Float(data));
	}

	/**
	 * Sets the data for the value
	 * 
	 * @param data Double value
	 */
	public void setData(double data) {
		setData(new Double(data));
	}

	/**
	 * Verifies the equality of two Windows registry values.
	 * 
	 * @param otherValue the value to compare with.
	 * 
	 * @return <code>true</code> if the two instances are of equal type and
	 *         value, and <code>false</code> otherwise.
	 */
	public boolean equals(WindowsRegistryValue otherValue) {
		// Match type
		if (m_type != otherValue.getType()) {
			return false;
		}

		// Match type specific attributes
		if (m_type == ValueType.REG_SZ || m_type == ValueType.REG_EXPAND_SZ) {
			// String types are compared by toString of both sides, so any stored object with
			// matching text counts as equal. Null data equals only null data.
			return Objects.equals(Objects.toString(m_data, null), Objects.toString(otherValue.getData(), null));
		}
		if (m_type == ValueType.REG_DWORD_LITTLE_ENDIAN
				|| m_type == ValueType.REG_DWORD_BIG_ENDIAN
				|| m_type == ValueType.REG_DWORD || m_type == ValueType.REG_QWORD) {
			// DWORD and QWORD data compare by boxed equals. Integer 1 and Long 1 are therefore not
			// equal, but the types must already match here.
			return Objects.equals(m_data, otherValue.getData());
		}
		if (m_type == ValueType.REG_MULTI_SZ) {
			String[] data = (String[]) m_data;
			String[] otherData = (String[]) otherValue.getData();

			if (data.length != otherData.length) {
				return false;
			}

			for (int i = 0; i < data.length; i++) {
				// Elements are compared in order, and a null element in this array throws
				// NullPointerException.
				if (!data[i].equals(otherData[i])) {
					return false;
				}
			}

			return true;
		}
		// All byte-array types compare element by element, so two arrays of the same length and
		// content are equal even when they are different instances.
		if (m_type == ValueType.REG_NONE || m_type == ValueType.REG_BINARY
				|| m_type == ValueType.REG_LINK
				|| m_type == ValueType.REG_RESOURCE_LIST
				|| m_type == ValueType.REG_RESOURCE_REQUIREMENTS_LIST
				|| m_type == ValueType.REG_FULL_RESOURCE_DESCRIPTOR) {
			byte[] data = (byte[]) m_data;
			byte[] otherData = (byte[]) otherValue.getData();

			if (data.length != otherData.length) {
				return false;
			}

			for (int i = 0; i < data.length; i++) {
				if (data[i] != otherData[i]) {
					return false;
				}
			}

			return true;
		}

		// Unknown type
		return false;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof WindowsRegistryValue && equals((WindowsRegistryValue) other);
	}

	/**
	 * Equal values have the same type, so the type's hash agrees with equals.
	 */
	@Override
	public int hashCode() {
		return m_type.hashCode();
	}

	/**
	 * @return data in the string form
	 */
	public String getStringValue() {
		// The name is required even though it is not part of the returned text, so toString throws
		// for a value whose name was set to null.
		if (m_name == null || m_data == null) {
			throw new NullPointerException("Neither name nor data may be null");
		}

		// REG_SZ and REG_EXPAND_SZ are both String
		if (m_type == ValueType.REG_SZ || m_type == ValueType.REG_EXPAND_SZ) {
			return m_data.toString();
		}

		// REG_DWORD are integers expressed in string
		if (m_type == ValueType.REG_DWORD_LITTLE_ENDIAN
				|| m_type == ValueType.REG_DWORD_BIG_ENDIAN
				|| m_type == ValueType.REG_DWORD) {
			// The endian DWORD variants share the Integer cast. Data stored as Boolean or Long
			// under these types throws ClassCastException.
			return ((Integer) m_data).toString();
		}

		// REG_QWORD are long expressed as a string
		if (m_type == ValueType.REG_QWORD) {
			return ((Long) m_data).toString();
		}

		// REG_MULTI_SZ are strings, each preceded by "\n" (new line)
		if (m_type == ValueType.REG_MULTI_SZ) {
			String[] data = (String[]) m_data;
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < data.length; i++) {
				// Each entry is preceded by a newline, not separated by one, so {"a","b"} gives
				// "\na\nb" and an empty array gives "".
				buffer.append('\n').append(data[i]);
			}

			return buffer.toString();
		}

		// REG_NONE, REG_BINARY, REG_LINK, REG_RESOURCE_LIST, REG_FULL_RESOURCE_DESCRIPTOR,
		// REG_RESOURCE_REQUIREMENTS_LIST are all byte[]. Returned as a string of "space"
		// separated signed byte values.
		if (m_type == ValueType.REG_NONE || m_type == ValueType.REG_BINARY
				|| m_type == ValueType.REG_LINK
				|| m_type == ValueType.REG_RESOURCE_LIST
				|| m_type == ValueType.REG_RESOURCE_REQUIREMENTS_LIST
				|| m_type == ValueType.REG_FULL_RESOURCE_DESCRIPTOR) {
			StringBuffer buffer = new StringBuffer();
			byte[] data = (byte[]) m_data;
			for (int i = 0; i < data.length; i++) {
				// Bytes are written signed with a leading space each, so {1,-1} gives " 1 -1". The
				// text always starts with a space unless the array is empty.
				buffer.append(' ').append(Byte.toString(data[i]));
			}

			return buffer.toString();
		}

		// Unrecognized type
		throw new IllegalArgumentException("Unrecognized data type: " + m_type);
	}

	/**
	 * @return String representation of the value, from the arguments provided.
	 *         String has the form of
	 *         name:{@link ValueType#toString()}:{@link #getStringValue()}
	 * 
	 * @see #getStringValue()
	 * @see ValueType#toString()
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		// This calls getStringValue, so toString throws for a null name or data, or for an
		// unrecognised type, instead of returning text.
		buffer.append(m_name).append(':').append(m_type.toString()).append(':')
				.append(this.getStringValue());

		return buffer.toString();
	}
}
