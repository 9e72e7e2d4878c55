/*
 * Registers ten email icon keys with their image resource paths through the inherited put, once,
 * when the class is first loaded. Each key is a bare Object whose identity alone identifies the
 * icon.
 */
package unnamed;

public final class EmailIcons extends Resources {
	public static Object attachmentIcon = new Object();
	public static Object unreadIcon = new Object();
	public static Object readIcon = new Object();
	public static Object repliedIcon = new Object();
	public static Object sentIcon = new Object();
	public static Object deliveredIcon = new Object();
	public static Object draftIcon = new Object();
	public static Object failedIcon = new Object();
	public static Object appIcon = new Object();
	public static Object indicatorIcon = new Object();

	static {
		// One try covers all ten calls, so an exception stops the remaining registrations and is
		// ignored.
		try {
			put(EmailIcons.attachmentIcon,"/email/att.png");
			put(EmailIcons.unreadIcon,    "/email/unread.png");
			put(EmailIcons.readIcon,      "/email/read.png");
			put(EmailIcons.repliedIcon,   "/email/replied.png");
			put(EmailIcons.sentIcon,      "/email/sent.png");
			put(EmailIcons.deliveredIcon, "/email/delivered.png");
			put(EmailIcons.draftIcon,     "/email/draft.png");
			put(EmailIcons.failedIcon,    "/email/failed.png");
			put(EmailIcons.appIcon,       "/email/_icon.png");
			put(EmailIcons.indicatorIcon, "/email/_ind.png");
		} catch (Exception ex) {}
	}
}
