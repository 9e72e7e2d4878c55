package unnamed;

/**
 * The contacts module as the chat and e-mail modules reach it (registered as "ContactInterface"):
 * chat messages from service users, contact details to save, and the contact picker.
 */
public interface ContactInterface extends Named {

	/** A chat message from the service user username; code 2 is the second chat kind. */
	public void onMessage(byte code, String username, String content);

	/** A chat window was closed. */
	public void onChatClosed();

	/** The chat session kept for the given contact has ended. */
	public void onChatEnded(Object contact);

	/** Saves these details as a contact, or merges them into the matching one. */
	public void onDetails(String id, String email, String home, String office, String mobile);

	/** True when a contact has this service user name. */
	public boolean hasContact(String username);

	/** Opens the contact picker for callback; false when there are no contacts to pick from. */
	public boolean showContactPicker(ItemCallback callback);

}
