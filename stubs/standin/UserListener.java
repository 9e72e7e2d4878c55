/*
 * Part of the stand-in for the client's backend server, not the real one. Told when a client
 * connection of a user logs in or goes away; register with Server.addUserListener.
 */
package standin;

public interface UserListener {
    /** After the 'P' reply was sent on this connection. */
    void userOnline(Session session);

    /** Once per logged-in connection: logout, kick, maintenance, close or read error. */
    void userOffline(Session session);

    /** The user's computer (Server.computerFolder) went online or offline: operator line "computer USER on|off". */
    default void computerChanged(String user, boolean online) {
    }
}
