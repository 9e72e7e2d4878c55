/*
 * Stand-in implementation of Contact, not the real API: one contact read from a line of the
 * address-book file (format in PIM.java). Holds at most one NAME (a string array) and any
 * number of TEL and EMAIL values, each with attribute bits.
 */
package javax.microedition.pim;

import java.util.Vector;

class FileContact implements Contact
{
	/** Number of parts in a NAME array. */
	static final int NAME_SIZE = 2;

	/** The name parts, or null when the contact has no name. */
	private String[] name;

	/** Values of TEL and EMAIL; attributes parallel to them, as Integer. */
	private final Vector tels = new Vector();
	private final Vector telAttrs = new Vector();
	private final Vector emails = new Vector();
	private final Vector emailAttrs = new Vector();

	/** Sets the name unless one is already set. Empty parts are stored as null. */
	void setName(String given, String family)
	{
		if (name != null)
		{
			return;
		}
		name = new String[NAME_SIZE];
		name[NAME_GIVEN] = emptyToNull(given);
		name[NAME_FAMILY] = emptyToNull(family);
	}

	/** Adds a TEL or EMAIL value. */
	void addString(int field, String value, int attributes)
	{
		if (field == TEL)
		{
			tels.addElement(value);
			telAttrs.addElement(new Integer(attributes));
		}
		else if (field == EMAIL)
		{
			emails.addElement(value);
			emailAttrs.addElement(new Integer(attributes));
		}
	}

	public int countValues(int field)
	{
		if (field == NAME)
		{
			return name == null ? 0 : 1;
		}
		Vector values = values(field);
		return values == null ? 0 : values.size();
	}

	public String getString(int field, int index)
	{
		if (field == NAME)
		{
			throw new IllegalArgumentException("field " + field + " holds string arrays");
		}
		Vector values = values(field);
		checkIndex(field, index, values == null ? 0 : values.size());
		return (String)values.elementAt(index);
	}

	public String[] getStringArray(int field, int index)
	{
		if (field == TEL || field == EMAIL)
		{
			throw new IllegalArgumentException("field " + field + " holds strings");
		}
		checkIndex(field, index, countValues(field));
		String[] copy = new String[name.length];
		System.arraycopy(name, 0, copy, 0, name.length);
		return copy;
	}

	public int getAttributes(int field, int index)
	{
		checkIndex(field, index, countValues(field));
		if (field == NAME)
		{
			return 0;
		}
		Vector attrs = (field == TEL) ? telAttrs : emailAttrs;
		return ((Integer)attrs.elementAt(index)).intValue();
	}

	/** The value vector of a string field, or null for any other field. */
	private Vector values(int field)
	{
		if (field == TEL)
		{
			return tels;
		}
		if (field == EMAIL)
		{
			return emails;
		}
		return null;
	}

	private static void checkIndex(int field, int index, int count)
	{
		if (index < 0 || index >= count)
		{
			throw new IndexOutOfBoundsException("field " + field + " has " + count
					+ " value(s), no index " + index);
		}
	}

	private static String emptyToNull(String s)
	{
		return (s == null || s.length() == 0) ? null : s;
	}
}
