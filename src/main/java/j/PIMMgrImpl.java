package j;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

import unnamed.PhoneContactListener;
import unnamed.ContactImporter;
import unnamed.StringUtil;

/**
 * Reads the device contacts on its own thread. Call order: setCallback, then openList,
 * then startReading to start the thread. stopReading stops it. States: 1 not finished, 0 done, 4 stopped
 * early, 2 exception, 3 Error.
 */
public class PIMMgrImpl extends java.lang.Thread implements ContactImporter
{
	private byte					state			= 1;

	private Object                  lock;

	private PhoneContactListener			callback;

	private boolean					cancelled;

	private ContactList				contactList;

	private Enumeration				items;

	/**
	 * Sets the callback and the lock notified when reading ends, and clears the stop flag.
	 */
	public final void setCallback(PhoneContactListener callback, Object lock)
	{
		this.lock = lock;
		this.callback = callback;
		this.cancelled = false;
	}


    /**
     * Retrieves the first value of the given field, or the first value carrying the given attribute.
     *
     * @param list          the list the item belongs to
     * @param item          the PIMItem on which to perform the retrieval
     * @param pimFieldType  the field constant for the value
     * @param attr          the required attribute, or -1 for any non-empty value
     *
     * @return The value, or an empty string
     */
    private String getFieldValue(ContactList list, PIMItem item, int pimFieldType, int attr)
    {
		// number of values stored in the field
		int n = item.countValues(pimFieldType);

		// With -1, returns the first non-empty value. Otherwise returns the first value whose
		// attribute bits include attr, or "" when the list does not support attr.
		if (attr == -1)
		{
			String value;

			for (int i = 0; i < n; ++i)
			{
				value = item.getString(pimFieldType, i);
				if (!StringUtil.isEmpty(value)) return value;
			}
		}
		else if (list.isSupportedAttribute(pimFieldType, attr))
		{
			for (int i = 0; i < n; ++i)
			{
				if ((item.getAttributes(pimFieldType, i) & attr) != 0)
				{
					return item.getString(pimFieldType, i);
				}
			}
		}
		return "";
    }


	public final byte getStatus()
	{
		return state;
	}


	/**
	 * Sets the stop flag checked between contacts and, while state is 1, waits for the thread to
	 * end. join returns at once on a thread that was never started.
	 */
	public final void stopReading()
	{
		this.cancelled = true;

		if(state == 1)
		{
			try
			{
				this.join();
			}
            catch(Exception joinex)
			{
			}
		}
	}


	/**
	 * Starts the reading thread. Thread.start throws if called a second time on this object.
	 */
	public final void startReading()
	{
		this.start();  // extract the contacts
	}


	/**
	 * Opens the contacts read-only and fetches the items; true only if both succeed. A failure
	 * sets state 2 for an Exception or 3 for an Error.
	 */
	public final boolean openList()
	{
		PIM pim = PIM.getInstance();
		
		try
		{
			contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		}
		catch(Exception pimex)
		{
			state = 2;
			return false;
		}
		catch(Error pimerr)
		{
			state = 3;
			return false;
		}

		System.gc();
		
		items = null;
				
		try
		{
			items = contactList.items();
			return true;
		}
		catch(Exception pimex)
		{
			state = 2;
		}
		catch(Error pimerr)
		{
			state = 3;
		}

		// the list opened above is closed again when its items cannot be fetched
		try
		{
			contactList.close();
		}
		catch (Exception ex)
		{
			// ignore
		}
		return false;
	}


	private void readContacts(ContactList list, Enumeration items)
	{
		while (!cancelled && items.hasMoreElements())
		{
			PIMItem item = (Contact)items.nextElement();
			
            String name = null;
            String home = null;
            String mobile = null;
            String work = null;
            String email = null;

			if (list.isSupportedField(Contact.NAME) && item.countValues(Contact.NAME) == 0)
			{
				// a contact without a name: supported but empty
				name = "";
			}
			else if (list.isSupportedField(Contact.NAME))
			{
				// A missing name part becomes "", so a contact with only a family name X yields "
				// X".
				String[] fullname = item.getStringArray(Contact.NAME, 0);
				String family = fullname[Contact.NAME_FAMILY];
				String given = fullname[Contact.NAME_GIVEN];				
				name = StringUtil.nullToEmpty(given) + " " + StringUtil.nullToEmpty(family);
			}

			if (list.isSupportedField(Contact.EMAIL))
            {
				email = getFieldValue(list, item, Contact.EMAIL, -1);
            }

			if (list.isSupportedField(Contact.TEL))
            {
				mobile = getFieldValue(list, item, Contact.TEL, Contact.ATTR_MOBILE);
				work   = getFieldValue(list, item, Contact.TEL, Contact.ATTR_WORK);
				home   = getFieldValue(list, item, Contact.TEL, Contact.ATTR_HOME);
			}
			
			// Fields the list does not support are passed as null; supported but empty ones are
			// passed as "".
			callback.onPhoneContact(name, email, mobile, work, home);
		}
	}


	public final void run()
	{
		state = 1;
		
		System.gc();

		try
		{
			// On an Error, state becomes 3; the list is still closed and lock notified below.
			readContacts(contactList, items);
		}
		catch(Error pimerr)
		{
			state = 3;
		}
		
		try
		{
			contactList.close();
		}
        catch (Exception ex)
        {
            // ignore
        }
		
		// State 4 when stopped by stopReading, 0 after every contact was read, else 3 stays after an
		// Error. The state is set before lock is notified.
		if(cancelled)
		{
			state = 4;
		}
		else if(state != 3)
		{
			state = 0;
		}
		
		synchronized(lock)
		{
			lock.notifyAll();
		}

	}
	
}
