/*
 * Stand-in for the list of address-book contacts, not the real API. Its items are Contacts.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList
{
}
