package unnamed;

public interface StatusCodes {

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

	void onResult(ChatListener2 listener, Object obj);

	boolean isBusy();

	void cancel();

	byte getStatus();

	void begin();
}
