package unnamed;

import java.util.Vector;

/**
 * Registered as "EmailInterface": other components open the composer through it (Write e-mail in
 * contacts and chat) with the address and the name of the recipient.
 */
public final class EmailInterface implements ResultCallback {

	public static EmailInterface instance;

	public EmailInterface() {
		Registry.register(this);
	}

	public static final void init() {
		if (instance != null) {
			return;
		}
		instance = new EmailInterface();
	}

	public final String getId() {
		return "EmailInterface";
	}

	/** Opens the composer to the address, greeting the name; the other values are not used. */
	public final void onResult(String address, String name, String unused1, String unused2, Vector unused3,
			Object unused4) {
		ComposeEmailScreen.newInstance().open(address, name, null, null, null, null, null);
	}
}
