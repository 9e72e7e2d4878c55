package unnamed;

/**
 * Receives one contact read from the phone book, every field as a string.
 */
public interface PhoneContactListener {
    void onPhoneContact(String name, String email, String mobile, String work, String home);
}
