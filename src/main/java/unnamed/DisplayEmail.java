/*
 * Shows one email as a scrolling list of labelled text lines and offers only the actions that fit
 * it. setEmail stores the email, and render rebuilds the lines, adds or removes the conditional
 * commands, and caches the message id, mailbox and byte counts before the screen is shown. Show
 * more uses those cached values in loadContent to request the full body. processResponse passes
 * type 3 packets to onContentLoaded, which swaps the body, saves the record and renders again.
 * commandAction routes each menu choice, and most of them go to the EmailScreen singleton.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DisplayEmail extends AppController implements CommandListener {
	/**
	 * Set by the constructor, so getInstance returns the first screen built from then on.
	 */
	private static DisplayEmail instance;
	
	/**
	 * The email on screen. goBack sets it to null, and onContentLoaded and the delete command
	 * check for that.
	 */
	private Email email;
	
	private Command replyCommand, replyAllCommand, deleteCommand, forwardCommand, resendCommand,
		saveSenderCommand, showMoreCommand, attachmentsCommand;

	/**
	 * Cached by render so that loadContent and the save-sender command work from plain fields
	 * rather than the email.
	 */
	private String senderName = null, senderAddress = null, mailbox = "", messageId = "";
	/**
	 * Both are -1 until the first render. shownBytes is the length of the body text held and
	 * totalBytes is the size the body reports; Show more is offered while the first is smaller.
	 */
	private int shownBytes = -1, totalBytes = -1;
	private Vector attachments;
	
	/**
	 * Forward, delete and back are added here and stay on the screen. render adds or removes every
	 * other command for each email. Priority 0 puts save sender first in the menu.
	 */
	public DisplayEmail() {
		instance = this;

		attachmentsCommand = new Command(LocalizedStrings.getString("ATTACHMENTS"),
			Command.SCREEN, 2);
		replyCommand = new Command(LocalizedStrings.getString("REPLY"), Command.SCREEN, 3);
		replyAllCommand = new Command(LocalizedStrings.getString("REPLY_ALL"), Command.SCREEN, 4);
		forwardCommand = new Command(LocalizedStrings.getString("FORWARD"), Command.SCREEN, 5);
		resendCommand = new Command(LocalizedStrings.getString("RESEND"), Command.SCREEN, 6);
		saveSenderCommand = new Command(LocalizedStrings.getString("SAVE_SENDER"),
			Command.SCREEN, 0);

		showMoreCommand = new Command(LocalizedStrings.getString("SHOW_MORE"), Command.SCREEN, 1);
		deleteCommand = new Command(LocalizedStrings.getString("DELETE"), Command.SCREEN, 7);

		addCommand(forwardCommand);
		addCommand(deleteCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	/**
	 * The constructor stores itself in instance, so every call after the first returns the same
	 * screen.
	 */
	public static final synchronized DisplayEmail getInstance() {
		return instance == null ? new DisplayEmail() : instance;
	}
	
	/**
	 * With email set to null, a late content response is ignored by onContentLoaded.
	 */
	public final void goBack() {
		email = null;
		super.goBack();
	}

	/**
	 * render runs before showScreen so the screen opens with its lines and commands already set.
	 */
	public final void setEmail(Email aEmail) {
		this.email = aEmail;
		render();
		showScreen();
	}
	
	private void render() {
		clearLines();
		// Paired with email.release() near the end of this method; everything read in between uses
		// the retained email.
		email.retain();
		
		// These are removed first so that commands from the previous email don't carry over. Each
		// one is added back below only if it applies.
		removeCommand(replyCommand);
		removeCommand(replyAllCommand);
		removeCommand(saveSenderCommand);
		removeCommand(resendCommand);
		if (email.isPending()) {
			addCommand(resendCommand);
		}
		
		if (email.isReceived()) {
			addCommand(replyCommand);
			
			// Save sender is offered only when a ContactInterface is registered and the sender's
			// address isn't already a contact. Any exception here is logged and the rest of render
			// still runs.
			try {
				final ContactInterface contacts = (ContactInterface) Registry.get("ContactInterface");
				if (contacts != null) {
					if (!contacts.hasContact(email.getFromAddress())) {
						addCommand(saveSenderCommand);
						
						final EmailContact sender = email.from;
						senderAddress = email.getFromAddress();
						senderName = (sender == null) ? "" : sender.getString((byte) 1);
					}
				}
			} catch (Exception e) {
				MORANGE.instance.logScreen.log("DisplayEmail: " + e);
			}
		} else {
			senderAddress = null;
			senderName = null;
		}

		// Kept for loadContent, which needs the mailbox and message id to ask for the full body.
		messageId = email.getString((byte) 0);
		mailbox = email.getString((byte) 3);

		final EmailBody body = email.body;
		// For example, a body holding 2000 characters that reports a total of 10000 gives
		// shownBytes 2000 and totalBytes 10000, so Show more is added below.
		shownBytes = body.body.length();
		totalBytes = body.getInt((byte) 0);
		
		final String statusText = LocalizedStrings.getString("MESSAGE_STATUS") + ": "
			+ email.getStatusText();
		final String dateText = LocalizedStrings.getString("DATE") + ": "
			+ DateTimeFormat.formatDateTime(email.getLong((byte) 0), false, true);

		final String ccAddresses = email.getCcAddresses();
		final String bccAddresses = email.getBccAddresses();
		
		String fromText = null;

		final String toText = LocalizedStrings.getString("TO") + ": "
			+ email.getToDisplayAddresses();
		final String subjectText = LocalizedStrings.getString("SUBJECT") + ": "
			+ email.getString((byte) 1);

		final String bodyText = body.body;

		if (email.isReceived()) {
			fromText = LocalizedStrings.getString("FROM") + ": "
				+ email.getFromName();
			
			// toText has a label in front, so any separator counts. getToDisplayAddresses joins with ",",
			// so two or more To recipients, or any CC, offer reply-all.
			if (!StringUtil.isEmpty(ccAddresses) || (toText.indexOf(';') > 0) || (toText.indexOf(',') > 0)) {
				addCommand(replyAllCommand);
			}
		}
		
		this.attachments = email.attachments;
		String attachmentsText = null;
		if (attachments != null && attachments.size() > 0) {
			final StringBuffer sb = new StringBuffer();
			sb.append(StringUtil.pluralize(LocalizedStrings.getString("ATTACHMENT"), attachments.size()));
			sb.append(": ");

			// Names are joined with ';'. The last name is appended after the loop, so there is no
			// trailing separator. With one attachment the loop runs zero times.
			for (int i = 0; i < attachments.size() - 1; ++i) {
				sb.append(((EmailAttachment) attachments.elementAt(i)).getString((byte) 1)).append(";");
			}

			sb.append(((EmailAttachment) attachments.elementAt(attachments.size() - 1)).getString((byte) 1));
			
			attachmentsText = sb.toString();

			// The names are listed either way, but the command needs a FilesInterface to hand the
			// list to.
			if (Registry.get("FilesInterface") != null) {
				addCommand(attachmentsCommand);
			}
		} else {
			removeCommand(attachmentsCommand);
		}
		
		// Stays 0 for emails that are not received. For received ones it becomes the line count
		// just before the From line, so the view opens scrolled to the sender.
		int scrollLine = 0;
		
		addText(statusText, 2);
		
		if (email.isReceived()) {
			if (toText != null) {
				addText(toText, 2);
			}
			if (!StringUtil.isEmpty(ccAddresses)) {
				addText(LocalizedStrings.getString("CC") + ": " + ccAddresses, 2);
			}
			
			if (!StringUtil.isEmpty(mailbox)) {
				addText(LocalizedStrings.getString("MAILBOX") + ": " + mailbox, 2);
			}

			scrollLine = getLineCount();
			if (fromText != null) {
				addText(fromText, 2);
			}
		} else {
			if (toText != null) {
				addText(toText, 2);
			}
			if (!StringUtil.isEmpty(ccAddresses)) {
				addText(LocalizedStrings.getString("CC") + ": " + ccAddresses, 2);
			}
			if (!StringUtil.isEmpty(bccAddresses)) {
				addText(LocalizedStrings.getString("BCC") + ": " + bccAddresses, 2);
			}
		}
		
		addText(dateText, 2);
		addText(subjectText, 2);
		
		if (attachmentsText != null) {
			addText(attachmentsText, 2);
		}

		addBlank();
		addText(bodyText);
		// Every value taken from the email is already in locals or fields, so the release can come
		// before the byte-count lines.
		email.release();

		if (shownBytes < totalBytes) {
			addCommand(showMoreCommand);
			
			addText(shownBytes + LocalizedStrings.getString("BYTES_SHOWN") + totalBytes + LocalizedStrings.getString("BYTES_IN_TOTAL"));
			addText(LocalizedStrings.getString("SHOW_FULL_EMAIL"));
		} else {
			removeCommand(showMoreCommand);
		}
		
		scrollTo(scrollLine, true);
		repaint();
	}

	/**
	 * Asks for the body from offset 0 up to totalBytes, using the mailbox and message id cached by
	 * the last render.
	 */
	public final void loadContent() {
		showProgress(LocalizedStrings.getString("LOADING_CONTENT"), MORANGE.instance.network);
		
		final Vector args = new Vector();
		args.addElement(mailbox);
		args.addElement(messageId);
		args.addElement(new Integer(0));
		args.addElement(new Integer(totalBytes));
		
		// request type 3: get email content
		final ControlPacket cp = new ControlPacket((byte) 3, args);
		EmailScreen.getInstance().sendRequest(null, cp, 0);
	}

	/**
	 * Builds parallel lists in which index i of each one describes attachment i: its string 0, its
	 * name (the same string 1 that render lists), and int 0 as the size.
	 */
	private void openAttachments() {
		if ((attachments == null) || (attachments.isEmpty())) {
			return;
		}

		final FilesInterface files = (FilesInterface) Registry.get("FilesInterface");
		if (files != null) {
			final Vector guids = new Vector();
			final Vector names = new Vector();
			final int sizes[] = new int[attachments.size()];

			for (int i = 0; i < attachments.size(); ++i) {
				final EmailAttachment attachment = (EmailAttachment) attachments.elementAt(i);
				guids.addElement(attachment.getString((byte) 0));
				names.addElement(attachment.getString((byte) 1));
				sizes[i] = attachment.getInt((byte) 0);
			}

			files.onData(LocalizedStrings.getString("ATTACHMENTS"), guids, names, sizes);
		}
	}
	
	public final void commandAction(Command com, Displayable disp) {
		// Any open dialog is closed first, whatever the command.
		closeDialog();

		if (com == deleteCommand) {
			// Delete only asks for confirmation. The email is passed on when an IconCommand of
			// kind 2 arrives.
			if (email != null) {
				showDialog(LocalizedStrings.getString("CONFIRM"),
					LocalizedStrings.getString("CONFIRM_DELETION"), 12);
			}
		} else if (com instanceof IconCommand) {
			int action;
			action = ((IconCommand) com).kind;
			
			switch (action) {
			case 2: // deletion confirmed
				// This runs before goBack because goBack clears email; the other order would pass
				// null.
				EmailScreen.getInstance().onItemUpdated(email, true);
				goBack();
				break;
				
			}
		} else if (com == replyCommand) {
			EmailScreen.getInstance().composeReply(email, false);
		} else if (com == replyAllCommand) {
			EmailScreen.getInstance().composeReply(email, true);
		} else if (com == forwardCommand) {
			EmailScreen.getInstance().forwardEmail(email);
		} else if (com == resendCommand) {
			EmailScreen.getInstance().resendEmail(email);
		} else if (com == saveSenderCommand) {
			final ContactInterface contacts = (ContactInterface) Registry.get("ContactInterface");
			if (contacts != null) {
				// Only the name and address are passed. Removing the command afterwards stops the
				// same sender from being offered again on this view.
				contacts.onDetails(
					senderName,
					senderAddress,
					null,
					null,
					null);
				
				removeCommand(saveSenderCommand);
				showDialog(LocalizedStrings.getString("INFORMATION"),
					LocalizedStrings.getString("CONTACT_SAVED"),
					1);
			}
		} else if (com == showMoreCommand) {
			// When checkOnline returns false, nothing is requested.
			if (checkOnline()) {
				loadContent();
			}
		} else if (com == attachmentsCommand) {
			openAttachments();
		} else {
			super.commandAction(com, disp);
		}
	}
	
	private void onContentLoaded(ControlPacket cp) {
		// While progressCancelled is set, the response is dropped without clearing progress.
		if (progressCancelled) return;
		// Progress is cleared before any check, so a response for some other message still ends
		// the progress display.
		clearProgress();
		
		try {
			final Vector responses = cp.items;
			responses.elementAt(0);
			// Only the body of the email shown is swapped.
			if (email == null || !messageId.equals(responses.elementAt(1))) return;
			// Element 2 must be an EmailBody. Anything else throws, and the catch below logs it.
			final EmailBody newBody = (EmailBody) responses.elementAt(2);

			// The body is swapped inside retain/release. render brackets its own reads the same
			// way.
			email.retain();
			email.body = newBody;
			// The record is saved with the new body before the screen is rebuilt from it.
			EmailScreen.getInstance().saveRecord(email, true);
			render();
			email.release();
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("DisplayEmail.onRespGetEmailContent: " + e);
		}
	}
	
	public final void processResponse(ControlPacket cp) {
		try {
			// Only type 3 is acted on; other packet types do nothing here.
			switch (cp.type) {
			case 3: // email content
				onContentLoaded(cp);
				break;
			}
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("processGetEmailContent: " + e);
		}
	}
}
