/*
 * Stand-in for an address-book contact, not the real API. Field, attribute and name-part
 * constants are this stand-in's own values; callers use them by name only.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem
{
	/** Field: the name, a string array of NAME_SIZE parts (NAME_GIVEN, NAME_FAMILY). */
	public static final int NAME = 1;

	/** Field: phone numbers, plain strings. */
	public static final int TEL = 2;

	/** Field: e-mail addresses, plain strings. */
	public static final int EMAIL = 3;

	/** Attribute bits (may be combined). */
	public static final int ATTR_HOME = 1;
	public static final int ATTR_MOBILE = 2;
	public static final int ATTR_WORK = 4;

	/** Indexes into the NAME array. */
	public static final int NAME_GIVEN = 0;
	public static final int NAME_FAMILY = 1;
}
