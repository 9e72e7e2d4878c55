/*
 * Stand-in for an opened address-book list, not the real API. Only the members j.PIMMgrImpl
 * calls. The implementation is FileContactList (see PIM.java for the file format).
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList
{
	/** All items of the list, in file order. Throws once the list is closed. */
	Enumeration items() throws PIMException;

	/** True for the fields this list can hold. */
	boolean isSupportedField(int field);

	/** True when the attribute may be set on values of the field. */
	boolean isSupportedAttribute(int field, int attribute);

	/** Closes the list; a second close throws. */
	void close() throws PIMException;
}
