package unnamed;

/**
 * Each Object is only an identity key that Resources.put pairs with an image path. The smiley
 * strip (AppController.EMOTICONS, 14 x 14 each, side by side) goes under Resources.smileysKey.
 */
public final class ChatIcons extends Resources {
	public static Object appIcon = new Object();
	public static Object indicatorIcon = new Object();
	public static Object msnIcon = new Object();
	public static Object googleIcon = new Object();
	public static Object chatIcon = IconResources.chatIcon;
	public static Object chatIconScaled = IconResources.scaledChatIcon;

	static {
		// If one put throws, the icons after it stay unregistered and the class still loads.
		try {
			put(ChatIcons.appIcon,        "/chat/_icon.png");
			put(ChatIcons.indicatorIcon, "/chat/_ind.png");
			put(ChatIcons.msnIcon,        "/chat/msn.png");
			put(ChatIcons.googleIcon,     "/chat/google.png");
			put(Resources.smileysKey, "/chat/smileys.png");
		} catch (Exception ex) {}
	}
}
