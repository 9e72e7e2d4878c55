package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Email list screen.
 * 
 * Handles email-related network communication.
 */
public final class EmailScreen extends ItemListScreen
	implements CommandListener, ContentView, ProtocolHandler, ImageSource {

	/**
	 * Set from MORANGE.instance in the constructor, so the main MIDlet must exist before this
	 * screen is built.
	 */
	private MORANGE mainApp; //Reference to the main MIDlet: MORANGE.
	private Command replyCommand;
	private Command forwardCommand;
	private Command resendCommand;
	private Command separatorCommand;
	private Command accountsCommand;
	private Command settingsCommand;
	private int unreadCount; //Number of unread emails in the list of emails.
	private boolean hasNewEmail; //Whether an unread email arrived while the screen was not shown.
	private Vector menuRows;
	private Email lastUnreadEmail = null;
	private String lastUnreadTitle = null;
	
	public static String bringToForegroundKey = "EMAIL_BRING_TO_FOREGROUND";
	public static String enableVibrationKey = "EMAIL_ENABLE_VIBRATION";
	public static String enableBeepKey = "EMAIL_ENABLE_BEEP";
	public static String enableBacklightKey = "EMAIL_ENABLE_BACKLIGHT";
	public static String lastEmailboxKey = "LAST_EMAILBOX";
	public static String maxEmailCountKey = "MAX_EMAILCOUNT";
	/**
	 * Each flag is on only when the stored value is exactly "1"; any other stored text turns it
	 * off.
	 */
	public static boolean bringToForeground =
		ConfigStore.loadValueOrDefault(bringToForegroundKey, "1").equals("1");
	public static boolean enableVibration =
		ConfigStore.loadValueOrDefault(enableVibrationKey, "1").equals("1");
	public static boolean enableBeep =
		ConfigStore.loadValueOrDefault(enableBeepKey, "0").equals("1");
	public static boolean enableBacklight =
		ConfigStore.loadValueOrDefault(enableBacklightKey, "0").equals("1");
	public static int notificationTimeout = 3000;
	public static int maxFieldSize = 2048;
	
	/**
	 * Last selected emailbox.
	 */
	public static int lastEmailbox =
		Integer.parseInt(ConfigStore.loadValueOrDefault(lastEmailboxKey, "0"));

	/**
	 * Maximum number of emails kept in the list.
	 */
	public static int maxEmailCount =
		Integer.parseInt(ConfigStore.loadValueOrDefault(maxEmailCountKey, "100"));

	/**
	 * Singleton class, so keep reference to the one instance.
	 */
	public static EmailScreen instance;
	
	private EmailScreen() {
		super(LocalizedStrings.getString("EMAIL"), 2, 1, 1);
		// Assigned before the registrations below, so a getInstance call made while they run
		// returns this object and does not build a second one.
		instance = this;
		mainApp = MORANGE.instance;
		hasNewEmail = false;
		menuRows = null;
		unreadCount = 0;
		
		resendCommand = new Command(LocalizedStrings.getString("RESEND"),
			Command.ITEM, 1);
		replyCommand = new Command(LocalizedStrings.getString("REPLY"),
			Command.ITEM, 2);
		forwardCommand = new Command(LocalizedStrings.getString("FORWARD"),
			Command.ITEM, 3);
		newCommand = new Command(LocalizedStrings.getString("COMPOSE"),
			Command.SCREEN, backCommand.getPriority() - 4);
		separatorCommand = new Command("-",
			Command.SCREEN, backCommand.getPriority() - 3);
		accountsCommand = new Command(LocalizedStrings.getString("ACCOUNT_LIST"),
			Command.SCREEN, backCommand.getPriority() - 2);
		settingsCommand = new Command(LocalizedStrings.getString("SETTINGS"),
			Command.SCREEN, backCommand.getPriority() - 1);

		updateCommands();
		
		//Listen for messages:
		mainApp.network.dispatcher.registerProcessor(".mail", this);
		
		Registry.register(this);
		AboutScreen.getInstance().putEntry("NewEmail",
			LocalizedStrings.getString("YOU_HAVE_NO_NEW_EMAILS"));
		DisplayEmail.getInstance();
		EmailInterface.init();
		
		addStatusIcon(this);
	}
	
	/**
	 * If there is no instance yet, will call the constructor, which will set
	 * the instance of this class.
	 *
	 * @return The singleton instance of this class.
	 */
	public static final synchronized EmailScreen getInstance() {
		if (instance == null) new EmailScreen();
		return instance;
	}
	
	public final SelectableItem loadItem(int id) {
		return new Email(id);
	}
	
	public final void loadFromStore() {
		super.loadFromStore();
		
		//Count how many unread emails (status field 0 equal to 0).
		Email e;
		// Status field 0 equal to 0 means unread. The count is added to the current value, not
		// reset first.
		for (int i = 0; i < allItems.size(); ++i) {
			e = (Email)allItems.elementAt(i);
			if (e.getByte((byte) 0) == 0) ++unreadCount;
		}
		// Keeps the summary row from showing a negative count.
		if (unreadCount < 0) unreadCount = 0;
		
		//Load the email accounts as well.
		EmailAccounts.getInstance().loadFromStore();
	}
	
	public final void onModeChanged(boolean hasSelection) {
		//Update commands:
		if (inSelectionMode) {
			// inSelectionMode is the field, not the parameter. While it is set, the list-wide
			// commands are hidden.
			removeCommand(separatorCommand);
			removeCommand(settingsCommand);
			removeCommand(accountsCommand);
		} else {
			addCommand(separatorCommand);
			addCommand(settingsCommand);
			addCommand(accountsCommand);
		}

		// Item commands appear only when an item is selected and the field is not set. Otherwise
		// all three are removed.
		if (!hasSelection || inSelectionMode) {
			//No item selected.
			removeCommand(replyCommand);
			removeCommand(resendCommand);
			removeCommand(forwardCommand);
			return;
		}
		
		//An item is selected.
		addCommand(forwardCommand);
		Email selectedMail = getSelectedEmail();
		// Reply is offered only for received mail and Resend only for pending mail. Forward is
		// always offered for a selected email.
		if (selectedMail.isReceived()) addCommand(replyCommand);
		else removeCommand(replyCommand);
		
		if (selectedMail.isPending()) addCommand(resendCommand);
		else removeCommand(resendCommand);
	}
	
	/**
	 * @return The selected Email.
	 */
	public final Email getSelectedEmail() {
		SelectableItem item = getSelectedItem();
		if (item instanceof Email) return (Email)item;
		return null;
	}
	
	public final void addEmail(SelectableItem item) {
		if (((Email)item).getByte((byte) 0) == 0) {
			unreadCount += 1;
			
			// The main-screen notice and the indicator are set only when the unread mail arrives
			// while the list is hidden.
			if (isShown() == false) {
				//Put it on the main screen:
				AboutScreen.getInstance().putEntry("NewEmail",
					LocalizedStrings.getString("YOU_HAVE_NEW_EMAIL"));
				//Repaint, updating status icons and such:
				if (!hasNewEmail && canvas.isShowing()) canvas.repaint();
				hasNewEmail = true;
			}
		}
		
		addItem(item);
		// Trimming follows the add, so the list never holds more than maxEmailCount emails.
		trimItems(maxEmailCount);
		updateRows();
	}
	
	public final boolean handleCommand(Command c, Displayable d) {
		if (c == replyCommand) {
			composeReply(getSelectedEmail(), false);
		} else if (c == forwardCommand) {
			forwardEmail(getSelectedEmail());
		} else if (c == resendCommand) {
			resendEmail(getSelectedEmail());
		} else if (c == accountsCommand) {
			EmailAccounts.getInstance().showScreen();
		} else if (c == settingsCommand) {
			EmailSettingsScreen.create().show();
		} else return false;
		return true;
	}
	
	/**
	 * Reset the new email notice; the mail list is being loaded.
	 */
	public final void load() {
		AboutScreen.getInstance().putEntry("NewEmail",
				LocalizedStrings.getString("YOU_HAVE_NO_NEW_EMAILS"));
		hasNewEmail = false;
		// The notice is cleared before the base load runs.
		super.load();
	}
	
	public final void onNewItem() {
		ComposeEmailScreen.newInstance().open(null, null, null, null, null,
			null, null);
		clearMarks();
	}

	/**
	 * User chose to delete an item.
	 *
	 * @param item Item to delete.
	 */
	public final void onItemUpdated(SelectableItem item, boolean viaNetwork) {
		if (item == null || !(item instanceof Email)) return;
		
		Email i = (Email)item;
		// Deleting an unread email lowers the unread count as well.
		if (i.getByte((byte) 0) == 0) --unreadCount;
		deleteRecord(i);
		removeItem(i);
		
		//Tell server to delete the message.
		Vector args = new Vector();
		args.addElement(i.getString((byte) 3));
		args.addElement(i.getString((byte) 0));
		// Mode 1, so the delete request is sent even when offline. Only mode 0 checks the
		// connection.
		sendRequest(null,
			new ControlPacket((byte) 4, args),
			1);
	}
	
	/**
	 * User chose to open an item.
	 *
	 * @param item Item to open.
	 */
	public final void onItemSelected(SelectableItem item) {
		if (item == null) return;
		
		if (!(item instanceof Email)) return;
		Email i = (Email)item;
		
		//If the message is new, mark it as no longer new.
		if (i.getByte((byte) 0) == 0) {
			i.setByte((byte) 0, (byte) 1);
			saveRecord(i, false);
			--unreadCount;
			hasNewEmail = false;
		}
		
		clearMarks();
		
		// Status 4 emails are reopened in the composer. Every other status opens the detail view.
		if (i.getByte((byte) 0) == 4) {
			//Edit the draft.
			try {
				String addr = "";
				String subject = "";
				String body = "";
				// The email is loaded only long enough to copy its fields and is unloaded after
				// the composer opens.
				i.retain();
				addr = i.getToAddresses();
				subject = i.getString((byte) 1);
				body = StringUtil.nullToEmpty(i.body == null? "" : i.body.body);
				ComposeEmailScreen.newInstance().open(addr, null, null, subject,
					body, null, i);
				i.release();
			} catch (Exception e) {
				MORANGE.instance.logScreen.log("openEmail: "+e);
			}
		} else {
			//Display the details of the email:
			DisplayEmail.getInstance().setEmail(i);
		}
	}
	
	/**
	 * Send a request to the network component manager.
	 *
	 * @param requestId Id the reply comes back with.
	 * @param dat Data to send.
	 * @param mode Request mode; mode 0 requires being online.
	 */
	public final void sendRequest(String requestId, ControlPacket dat, int mode) {
		// Mode 0 requests are dropped with a dialog unless network state is 1.
		if (mode == 0 &&
			mainApp.network.state != 1) {
			showDialog(LocalizedStrings.getString("INFORMATION"),
				LocalizedStrings.getString("YOU_ARE_OFFLINE"),
				1);
			return;
		}
		mainApp.network.sendPacket(requestId, "EMAIL_SERVICE",
			(byte) 0, ".mail",
			mode, dat);
	}
	
	/**
	 * Send an email again.
	 *
	 * @param email Email to resend.
	 */
	public final void resendEmail(Email email) {
		if (email == null) return;
		
		Vector args = new Vector();
		String referenceId = email.getHeaderSuffix();
		byte packetType;
		// Without a header suffix the packet is type 1 with the email alone. With one it is type
		// 2, with the suffix first and the email second.
		if (StringUtil.isEmpty(referenceId)) {
			packetType = 1;
			args.addElement(email);
		} else {
			packetType = 2;
			args.addElement(referenceId);
			args.addElement(email);
		}
		
		// Sent with string field 0 as the request id, using mode 2, which skips the online
		// check.
		sendRequest(email.getString((byte) 0),
			new ControlPacket(packetType, args), 2);
	}
	
	/**
	 * Compose a reply email.
	 * 
	 * @param email Email being replied to.
	 * @param replyAll Whether to reply to all.
	 */
	public final void composeReply(Email email, boolean replyAll) {
		if (email == null) return;
		
		email.retain();
		String addr = email.getReplyAddress();
		String subject = "", body = "", cc = "";
		
		subject = LocalizedStrings.getString("RE") + ": ";
		subject += email.getString((byte) 1);
		
		// Reply-all copies the CC list unchanged and adds the To names after a ";" separator.
		if (replyAll) {
			String lst = email.getCcAddresses();
			if (!StringUtil.isEmpty(lst)) cc += lst;
			lst = email.getToAddresses();
			if (!StringUtil.isEmpty(lst)) addr += ";" + lst;
		}
		
		body = buildBody(email, false, -1);
		
		//And we're done with this email.
		email.release();
		
		Vector bodyAsVector = new Vector();
		bodyAsVector.addElement(body);
		
		// Mode 1 opens the composer as a reply. The body is passed as a one-element Vector.
		ComposeEmailScreen.newInstance().openWithMode(addr, null, cc, subject,
			bodyAsVector, null, email, (byte) 1);
		//Clear any selected mails:
		if (isShown()) clearMarks();
	}
	
	/**
	 * Make the body of the forwarded/replied email from the original message.
	 */
	private String buildBody(Email email, boolean includeHeader, int size) {
		StringBuffer buf = new StringBuffer();
		String lst;
		long date;
		
		if (includeHeader) {
			buf.append("\n--- ").append(LocalizedStrings.getString("ORIGINAL_MESSAGE"))
				.append(" ---\n");
		}
		buf.append(LocalizedStrings.getString("FROM")).append(": ")
			.append(email.getFromName()).append("\n");
		
		lst = email.getToAddresses();
		if (!StringUtil.isEmpty(lst)) {
			 buf.append(LocalizedStrings.getString("TO")).append(": ")
				.append(lst).append("\n");
		}
		lst = email.getCcAddresses();
		if (!StringUtil.isEmpty(lst)) {
			 buf.append(LocalizedStrings.getString("CC")).append(": ")
				.append(lst).append("\n");
		}
		date = email.getLong((byte) 0);
		// A date of zero or less is treated as absent and left out.
		if (date > 0) {
			 buf.append(LocalizedStrings.getString("TIME")).append(": ")
				.append(DateTimeFormat.formatDateTimeNoDay(date))
				.append("\n");
		}
		
		String quotedText = email.body.body;
		if (size > 0 && quotedText.length() > size) quotedText = quotedText.substring(0, size);
		buf.append(quotedText);
		
		return buf.toString();
	}

	/**
	 * Forwards an email to a new user.
	 * 
	 * @param email The email to forward.
	 */
	public final void forwardEmail(Email email) {
		if (email == null) return;
		
		email.retain();
		String addr = "", subject = "", body = "";
		
		subject = LocalizedStrings.getString("FW") + ": ";
		subject += email.getString((byte) 1);
		
		// The "original message" header is added only for emails that were not received.
		body = buildBody(email, !email.isReceived(), -1);
		
		//And we're done with this email.
		email.release();
		
		Vector attachments = null;
		Vector v = email.attachments;
		if (v != null && !v.isEmpty()) {
			EmailAttachment att;
			attachments = new Vector();
			// Each attachment adds three entries in order: string 0, string 1 and int 0 as an
			// Integer. Two attachments give six entries.
			for (int i = 0; i < v.size(); ++i) {
				att = (EmailAttachment)v.elementAt(i);
				attachments.addElement(att.getString((byte) 0));
				attachments.addElement(att.getString((byte) 1));
				attachments.addElement(new Integer(att.getInt((byte) 0)));
			}
		}
		
		//Received emails pass their body as a vector.
		Object bodyAsObject = body;
		// Received mail passes its body as a one-element Vector; other mail passes a plain String.
		if (email.isReceived()) {
			Vector bodyAsVector = new Vector();
			bodyAsVector.addElement(body);
			bodyAsObject = bodyAsVector;
		}
		
		ComposeEmailScreen.newInstance().openWithMode(addr, null, null, subject,
			bodyAsObject, attachments, email, (byte) 2);
		//Clear any selected mails:
		if (isShown()) clearMarks();
	}
	
	/**
	 * Find an email in this list by its message id (string 0).
	 *
	 * @param messageId ID of the email to find
	 * @return The email, or null if not found.
	 */
	public final Email findEmail(String messageId) {
		if (StringUtil.isEmpty(messageId)) return null;
		
		Email mail;
		for (int i = 0; i < allItems.size(); ++i) {
			mail = (Email)allItems.elementAt(i);
			// Linear scan on string field 0. The first match wins.
			if (mail.getString((byte) 0).equals(messageId)) return mail;
		}
		
		return null;
	}
	
	public final void onLoggedIn() {
		//Forward this event to the EmailAccounts screen.
		EmailAccounts.getInstance().onLoggedIn();
	}
	public final void onDisconnected() { }
	public final boolean isLoaded() { return true; }

	public final Image getAvatar() {
		return Resources.getImage(EmailIcons.appIcon);
	}

	public final String getTitle() {
		return LocalizedStrings.getString("EMAIL");
	}

	/**
	 * Handles an incoming email response.
	 *
	 * @param serviceType Type of the service.
	 * @param service Service sending the response.
	 * @param instanceId ID the response refers to.
	 * @param res ContentSink received.
	 */
	public final void onMessage(byte serviceType, String service,
		String instanceId, ContentSink res) {
		// Stops here when Util.checkError reports an error in the response.
		if (!Util.checkError(res, this)) return;
		try {
			ControlPacket resp = (ControlPacket)res;
			Vector v = resp.items;
			
			// Types not listed are ignored. A response of an unexpected shape is caught below and
			// logged.
			switch (resp.type) {
				case 1:
				case 2:
					applyStatus(instanceId, v);
					break;
				
				case 3:
					DisplayEmail.getInstance().processResponse(resp);
					break;
					
				case 101: {
					Email mail = (Email)v.elementAt(0);
					//Add the email to batch, so it is persisted.
					saveRecord(mail, true);
					//Unload it again.
					mail.release();
					addEmail(mail);
					MORANGE.instance.alert(notificationTimeout,
						bringToForeground, enableVibration, enableBeep,
						enableBacklight);
					//Update the login screen.
					MORANGE.instance.mainMenu.updateFocus(false, false);
					break;
				}
				
				case 5:
				case 6:
					//Forward this response to the EmailAccounts screen.
					EmailAccounts.getInstance().onResponse(
						serviceType, service, instanceId, res);
					break;
			}
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("processEmail: "+e);
		}
	}
	
	/**
	 * Update read status of a sent email.
	 *
	 * @param msgId Email ID
	 * @param v Vector holding email status.
	 */
	private void applyStatus(String msgId, Vector v) {
		if (StringUtil.isEmpty(msgId)) return;
		
		Email email = findEmail(msgId);
		if (email == null) return;
		// The first element must be a Byte. Anything else throws.
		byte status = ((Byte)v.elementAt(0)).byteValue();
		
		//Set the email's status:
		if (status == 0) {
			email.setByte((byte) 0, (byte) 3);
		} else if (status == 2) {
			email.setByte((byte) 0, (byte) 7);
		} else if (status == 1) {
			email.setByte((byte) 0, (byte) 6);
		} else {
			//Odd status value
			email.setByte((byte) 0, (byte) 7);
		}
		
		//Save to record store
		saveRecord(email, false);

		updateRows();

		//Update the login screen.
		MORANGE.instance.mainMenu.updateFocus(false, false);
	}
	
	public final ContentSink readMessage(P2pMessage in) throws IOException {
		int source = in.getByte((byte) 0);
		// Only frames from the server (source 0) are parsed. Anything else yields null.
		if (source != 0) {
			return null;
		}

		return new ControlPacket(in);
	}
	
	public final String getId() {
		return "SmartListEmail";
	}
	
	public final void setItems(Vector v) {
		menuRows = v;
	}
	
	public final void fillRows() {
		Vector v = menuRows;
		if (v == null) return;
		MenuItem.resetAll(v);
		int i = 0;
		
		// While a progress text is set and progressCancelled is not, only that single row is shown.
		if (!progressCancelled && !StringUtil.isEmpty(progressText)) {
			MenuItem mi = MenuItem.itemAt(v, i++);
			mi.set(progressText, null, null, this, 0);
			return;
		}
		
		//New mail?
		if (hasNewEmail) {
			MenuItem mi = MenuItem.itemAt(v, i++);
			mi.set(LocalizedStrings.getString("YOU_HAVE_NEW_EMAIL"),
				null, null, this, 0);
		} else {
			MenuItem mi = MenuItem.itemAt(v, i++);
			// The "no unread" row has no listener, so selecting it does nothing. With 3 unread it
			// reads "3 " plus the pluralized label.
			if (unreadCount == 0) {
				mi.set(LocalizedStrings.getString("NO_UNREAD_EMAILS"),
					null, null, null, 0);
			} else {
				String unread = new StringBuffer().append(unreadCount).append(" ")
					.append(StringUtil.pluralize(
						LocalizedStrings.getString("UNREAD_EMAIL"), unreadCount))
					.toString();
				mi.set(unread, null, null, this, 0);
			}
		}
		
		//Show the first unread email.
		for (int j = 0; j < allItems.size(); ++j) {
			Email email = (Email)allItems.elementAt(j);
			if (email.getByte((byte) 0) == 0) {
				// The title is rebuilt only when the first unread email changes, so repeated
				// refreshes reuse the cached string.
				if (email != lastUnreadEmail) {
					lastUnreadEmail = email;
					lastUnreadTitle = new StringBuffer()
						.append(email.getText(1))
						.append(": ").append(email.getText(2))
						.toString();
				}
				MenuItem mi = MenuItem.itemAt(v, i++);
				mi.configure(lastUnreadTitle, lastUnreadEmail.getIcon(),
					lastUnreadEmail.getDefaultIcon(), lastUnreadEmail, getInstance(),
					0);
				break;
			}
		}
		
		// Compose is always the last row. Its ACTION_NONE action makes openRow call onNewItem.
		MenuItem mi = MenuItem.itemAt(v, i);
		mi.set(LocalizedStrings.getString("COMPOSE"), null,
			MenuItem.ACTION_NONE, this, 1);
	}
	
	public final boolean hasContent() {
		if (visibleItems.size() > 0) return true;
		return false;
	}
	
	public final boolean needsAttention() {
		// dispose shows the screen only while loading or with new mail pending.
		if (loading || hasNewEmail) return true;
		return false;
	}
	
	public final Image getImage() {
		if (hasNewEmail) return Resources.getImage(EmailIcons.indicatorIcon);
		return null;
	}
	
	public final void dispose() {
		if (needsAttention()) showScreen();
	}
	
	public final void openUserStores(String user) {
		// The email and account stores are both replaced, for the same user.
		super.setStore(new DataRecordStore("Email", user));
		EmailAccounts.getInstance().setStore(
			new DataRecordStore("EmailAccount", user));
	}
	
	public final void openRow(MenuItem mi) {
		Object action = mi.action;
		// Summary rows carry no action and just open the list.
		if (action == null) {
			showScreen();
			return;
		}
		
		if (action instanceof Email) {
			onItemSelected((Email)action);
		} else if (action == MenuItem.ACTION_NONE) {
			onNewItem();
		}
	}
}
