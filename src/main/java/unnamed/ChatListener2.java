package unnamed;

/**
 * Receives one chat message with every field as a string.
 */
public interface ChatListener2 {
    void onMessage(String from, String to, String subject, String body, String timestamp);
}
