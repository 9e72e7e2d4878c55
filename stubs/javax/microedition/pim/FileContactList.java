/*
 * Stand-in implementation of ContactList, not the real API: reads the address-book text file
 * (format described in PIM.java) when opened and serves its contacts read-only.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

class FileContactList implements ContactList
{
	private final Vector contacts = new Vector();

	private boolean closed;

	/**
	 * Reads every contact of the file. A null path or a missing file gives an empty list.
	 *
	 * @throws PIMException when the file exists but cannot be read
	 */
	FileContactList(String path) throws PIMException
	{
		if (path == null || !new File(path).exists())
		{
			return;
		}
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.length() > 0 && line.charAt(0) == '\uFEFF')
				{
					line = line.substring(1); // byte-order mark
				}
				line = line.trim();
				if (line.length() > 0 && line.charAt(0) != '#')
				{
					contacts.addElement(parseLine(line));
				}
			}
		}
		catch (IOException e)
		{
			throw new PIMException("cannot read " + path + ": " + e.getMessage());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	public Enumeration items() throws PIMException
	{
		checkOpen();
		// a copy, so the enumeration is not affected by anything done to the list afterwards
		Vector copy = new Vector(contacts.size());
		for (int i = 0; i < contacts.size(); i++)
		{
			copy.addElement(contacts.elementAt(i));
		}
		return copy.elements();
	}

	public boolean isSupportedField(int field)
	{
		return field == Contact.NAME || field == Contact.TEL || field == Contact.EMAIL;
	}

	public boolean isSupportedAttribute(int field, int attribute)
	{
		// exactly one bit, and one the field accepts
		return attribute != 0 && (attribute & (attribute - 1)) == 0
				&& (supportedAttributes(field) & attribute) != 0;
	}

	public void close() throws PIMException
	{
		checkOpen();
		closed = true;
	}

	private void checkOpen() throws PIMException
	{
		if (closed)
		{
			throw new PIMException("list is closed");
		}
	}

	/** All attribute bits a field accepts. */
	private static int supportedAttributes(int field)
	{
		if (field == Contact.TEL)
		{
			return Contact.ATTR_HOME | Contact.ATTR_MOBILE | Contact.ATTR_WORK;
		}
		if (field == Contact.EMAIL)
		{
			return Contact.ATTR_HOME | Contact.ATTR_WORK;
		}
		return 0;
	}

	/** Builds one contact from a line: fields separated by '|', each KEY[;ATTR...]=VALUE. */
	private static FileContact parseLine(String line)
	{
		FileContact contact = new FileContact();
		Vector fields = split(line, '|');
		for (int i = 0; i < fields.size(); i++)
		{
			String field = (String)fields.elementAt(i);
			int eq = field.indexOf('=');
			if (eq < 0)
			{
				continue;
			}
			String value = field.substring(eq + 1).trim();
			Vector keyParts = split(field.substring(0, eq), ';');
			String key = ((String)keyParts.elementAt(0)).trim().toUpperCase();

			if (key.equals("NAME"))
			{
				Vector parts = split(value, ';');
				String given = ((String)parts.elementAt(0)).trim();
				String family = parts.size() > 1 ? ((String)parts.elementAt(1)).trim() : "";
				if (given.length() > 0 || family.length() > 0)
				{
					contact.setName(given, family);
				}
				continue;
			}

			int id;
			if (key.equals("TEL"))
			{
				id = Contact.TEL;
			}
			else if (key.equals("EMAIL"))
			{
				id = Contact.EMAIL;
			}
			else
			{
				continue;
			}
			if (value.length() == 0)
			{
				continue;
			}
			int attributes = 0;
			for (int k = 1; k < keyParts.size(); k++)
			{
				attributes |= attributeBit(((String)keyParts.elementAt(k)).trim().toUpperCase());
			}
			contact.addString(id, value, attributes & supportedAttributes(id));
		}
		return contact;
	}

	private static int attributeBit(String name)
	{
		if (name.equals("HOME"))
		{
			return Contact.ATTR_HOME;
		}
		if (name.equals("MOBILE"))
		{
			return Contact.ATTR_MOBILE;
		}
		if (name.equals("WORK"))
		{
			return Contact.ATTR_WORK;
		}
		return 0;
	}

	/** Splits s at every separator; always returns at least one (possibly empty) part. */
	private static Vector split(String s, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(separator, start)) >= 0)
		{
			parts.addElement(s.substring(start, at));
			start = at + 1;
		}
		parts.addElement(s.substring(start));
		return parts;
	}
}
