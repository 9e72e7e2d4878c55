/*
 * Stand-in for one address-book entry, not the real API. A field holds zero or more values,
 * indexed from 0; each value carries attribute bits. Only the members j.PIMMgrImpl calls.
 */
package javax.microedition.pim;

public interface PIMItem
{
	/** Number of values stored in the field; 0 for a field the item does not have. */
	int countValues(int field);

	/**
	 * Value number index of a string field.
	 *
	 * @throws IndexOutOfBoundsException when there is no such value
	 * @throws IllegalArgumentException when the field holds string arrays
	 */
	String getString(int field, int index);

	/**
	 * Value number index of a string-array field (a copy; unset parts are null).
	 *
	 * @throws IndexOutOfBoundsException when there is no such value
	 * @throws IllegalArgumentException when the field holds plain strings
	 */
	String[] getStringArray(int field, int index);

	/**
	 * Attribute bits of value number index of the field (0 when it has none).
	 *
	 * @throws IndexOutOfBoundsException when there is no such value
	 */
	int getAttributes(int field, int index);
}
