/*
 * Creates one key object per icon and registers each with Resources in a static initializer, so
 * registration happens when the class is first used. Most keys map to image paths; contactIcon and
 * sharedContactIcon share a path, and scaledChatIcon maps to a recoloured grey copy of the chat
 * icon. An exception stops registration at that point and is ignored.
 */
package unnamed;

public final class IconResources extends Resources {
	public static Object contactIcon;
	public static Object emailIcon;
	public static Object mobileIcon;
	public static Object officeIcon;
	public static Object homeIcon;
	public static Object chatIcon;
	public static Object scaledChatIcon;
	public static Object sharedContactIcon;
	public static Object unapprovedIcon;
	public static Object contactIconMain;
	public static Object contactIndicator;
	
	static {
		contactIcon = new Object();
		emailIcon = new Object();
		mobileIcon = new Object();
		officeIcon = new Object();
		homeIcon = new Object();
		chatIcon = new Object();
		scaledChatIcon = new Object();
		sharedContactIcon = new Object();
		unapprovedIcon = new Object();
		contactIconMain = new Object();
		contactIndicator = new Object();

		try
		{
			put(contactIcon, "/_shared/contact.png");
			put(emailIcon, "/contact/email.png");
			put(mobileIcon, "/contact/mobile.png");
			put(officeIcon, "/contact/office.png");
			put(homeIcon, "/contact/home.png");
			put(chatIcon, "/_shared/chat.png");
			// Needs chatIcon registered first, since its grey image is fetched by that key; the
			// three numbers go to adjustColor as given.
			put(scaledChatIcon, adjustColor(getGrayImage(chatIcon), -50, 50, -50));
			put(sharedContactIcon, "/_shared/contact.png");
			put(unapprovedIcon, "/contact/unapproved.png");

			put(contactIconMain, "/contact/_icon.png");
			put(contactIndicator, "/contact/_ind.png");
		}
		catch(Exception e)
		{
		}
	}
}
