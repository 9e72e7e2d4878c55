/*
 * Declares a phone-book reader that reports to a PhoneContactListener and is given a lock object
 * with it. It has calls to open the list, start and stop reading, and report a byte status.
 */
package unnamed;

public interface ContactImporter {

	/**
	 * Looked up once, when the interface is first initialized.
	 */
	static final String[] statusMessages = new String[] {
		LocalizedStrings.getString("STATUS_OK"),
		LocalizedStrings.getString("IN_PROGRESS"),
		LocalizedStrings.getString("NOT_PERMITTED_TO_ACCESS_PHONE_BOOK"),
		LocalizedStrings.getString("NOT_ENOUGH_MEMORY"),
		LocalizedStrings.getString("CANCELLED"),
	};

	void setCallback(PhoneContactListener listener, Object lock);

	boolean openList();

	void startReading();

	byte getStatus();

	void stopReading();
}
