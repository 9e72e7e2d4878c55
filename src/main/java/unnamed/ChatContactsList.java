/*
 * Keeps one shared list of chat contacts, filtered to the account chosen in showChat or to every
 * account through the allChats sentinel, and rebuilds its menu in onModeChanged from that
 * account's status and the selected contact. Packets from the chat account list arrive through
 * handleIncomingMessage and handleContactsUpdate, which merge contacts by findItem and open or
 * refresh their ChatSession. Removals go through onItemUpdated, which closes the contact's session
 * and may send a remove request. Logout and fetching offline contacts ask for confirmation first
 * and finish when handleCommand receives an IconCommand of kind 2 whose data is the original
 * command. unreadSessions holds sessions with the most recent last and drives both the status icon
 * image and what dispose opens.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ChatContactsList extends ItemListScreen implements ImageSource,Listener {

public static ChatContactsList instance;

private ChatAccount currentAccount;

private Command writeEmailCommand;
private Command propertiesCommand;
private Command loginCommand;
private Command separatorCommand;
private Command separatorCommand2;
private Command offlineContactsCommand;
private Command logoutCommand;

/**
 * Sentinel account with id -1; when it is current, showChat titles the list "all chats" with no
 * icon, and onModeChanged strips every account-specific command.
 */
public static final ChatAccount allChats = new ChatAccount((short)-1);

/**
 * Ordered so that bringToFront moves a session to the end, making the last element the most recent
 * one; all access goes through the synchronized methods below.
 */
public Vector unreadSessions = new Vector();

private ChatContactsList() {
	super(LocalizedStrings.getString("CHAT"),1,-1,1);

	// Set inside the constructor so that getInstance, which discards the result of new, can return
	// the object just built.
	instance = this;
	
	filter = new SearchQuery();
	
	loginCommand = new Command(LocalizedStrings.getString("LOGIN"),Command.SCREEN,0);
	// Priorities count down from backCommand's priority, so the menu orders write email,
	// properties, separator, add, delete, separator, offline contacts, logout, all ahead of back;
	// e.g. if back's priority were 1000 these would get 992 through 999.
	writeEmailCommand = new Command(LocalizedStrings.getString("WRITE_EMAIL"),Command.SCREEN,backCommand.getPriority() - 8);
	propertiesCommand = new Command(LocalizedStrings.getString("PROPERTIES"),Command.SCREEN,backCommand.getPriority() - 7);
	separatorCommand = new Command("-",Command.SCREEN,backCommand.getPriority() - 6);
	newCommand = new Command(LocalizedStrings.getString("ADD_FRIEND"),Command.SCREEN,backCommand.getPriority() - 5);
	// Rebuilt with the inherited label so delete becomes a SCREEN command placed in the same
	// priority sequence as the others.
	deleteCommand = new Command(deleteCommand.getLabel(),Command.SCREEN,backCommand.getPriority() - 4);
	separatorCommand2 = new Command("-",Command.SCREEN,backCommand.getPriority() - 3);
	offlineContactsCommand = new Command(LocalizedStrings.getString("GET_OFFLINE_CONTACTS"),Command.SCREEN,backCommand.getPriority() - 2);
	logoutCommand = new Command(LocalizedStrings.getString("LOGOUT"),Command.SCREEN,backCommand.getPriority() - 1);
	
	updateCommands();
	updateRows();
	
	BaseScreen.addStatusIcon(this);
	
}

public static final synchronized ChatContactsList getInstance() {
	if(instance == null) {
		new ChatContactsList();
	}
	return instance;
}

public final SelectableItem loadItem(int i) {
	return null;
}

public final void refresh() {
	if(currentAccount != null) setIcon(currentAccount.getIcon());
	updateCommands();
}

/**
 * Recomputes the menu from scratch each call; on decides whether the selected item gets write
 * email and properties, so with on true the selection is read as a ChatContact.
 */
public final void onModeChanged(boolean on) {
	
	// 选择模式
	if(inSelectionMode == true) {
		
		removeCommand(separatorCommand);
		removeCommand(separatorCommand2);
		removeCommand(offlineContactsCommand);
		removeCommand(writeEmailCommand);
		removeCommand(propertiesCommand);
		removeCommand(logoutCommand);
		
	} else {
		if(currentAccount != null && currentAccount != allChats) {

			// Offline contacts are offered only while they are hidden and the account's own
			// contact is online; once handleCommand sets showOfflineContacts the command
			// disappears on the next update.
			if(currentAccount.showOfflineContacts == false && currentAccount.contact.isOnline() == true) {
				addCommand(offlineContactsCommand);
			} else {
				removeCommand(offlineContactsCommand);
			}

			// Status 1 or 2 offers logout and hides login; any other status does the reverse, so
			// exactly one of the two is present.
			if(currentAccount.status == 2 || currentAccount.status == 1) {
				addCommand(logoutCommand);
				removeCommand(loginCommand);
			} else {
				addCommand(loginCommand);
				removeCommand(logoutCommand);
			}

			// With the account offline, add and delete are removed, and nothing here adds them
			// back for an online account.
			if(currentAccount.contact.isOnline() == false) {
				removeCommand(newCommand);
				removeCommand(deleteCommand);
			}
			
		} else {
			// 无账号或所有对话
			removeCommand(separatorCommand);
			removeCommand(separatorCommand2);
			removeCommand(offlineContactsCommand);
			removeCommand(logoutCommand);
			
			removeCommand(loginCommand);
			
			removeCommand(deleteCommand);
			removeCommand(newCommand);
		}
		
		if(on == true) {
			final ChatContact contact = (ChatContact)getSelectedItem();
			// indexOf greater than 0 requires an '@' after at least one character: "a@b" gives 1
			// and offers email, "@b" gives 0 and does not.
			if(contact.getString((byte)0).indexOf('@') > 0) {
				final ResultCallback emailInterface = (ResultCallback)Registry.get("EmailInterface");
				if(emailInterface != null) addCommand(writeEmailCommand);
				else removeCommand(writeEmailCommand);
			} else removeCommand(writeEmailCommand);
			addCommand(propertiesCommand);
		} else {
			removeCommand(writeEmailCommand);
			removeCommand(propertiesCommand);
		}
		
		// Each separator is shown only when the command just above it in priority is present, so
		// no separator appears without its group.
		if(commands.contains(propertiesCommand) == true) addCommand(separatorCommand);
		else removeCommand(separatorCommand);
		
		if(commands.contains(deleteCommand) == true) addCommand(separatorCommand2);
		else removeCommand(separatorCommand2);
		
	}
	
}

/**
 * Returns whether the command was fully handled here; a false result leaves it to the caller.
 */
public final boolean handleCommand(Command cmd,Displayable previous) {

	boolean consumed = false;

	if(cmd == logoutCommand) {
		showDialog(LocalizedStrings.getString("CONFIRMATION"),
				LocalizedStrings.getString("CONFIRM_LOGOUT"),12,logoutCommand);
		consumed = true;

	} else
	if(cmd == newCommand || cmd == deleteCommand) {
		
		// 不在线
		consumed = checkOnline() == false;
		
	} else
	if(cmd == loginCommand) {

		// Login is consumed even when checkOnline fails, so no other handling runs for it.
		if(checkOnline()) ChatAccountsList.getInstance().connectAccount(currentAccount);
		consumed = true;
		
	} else
	if(cmd == offlineContactsCommand) {
		
		// If checkOnline fails the command stays unconsumed and no dialog is shown.
		if(checkOnline() == true) {
			showDialog(LocalizedStrings.getString("CONFIRMATION"),
					LocalizedStrings.getString("CONFIRM_GET_OFFLINE_CONTACTS"),12,offlineContactsCommand);
			consumed = true;
		}
	} else
	if(cmd == writeEmailCommand) {
		sendEmailTo((ChatContact)getSelectedItem());
		consumed = true;
	} else
	if(cmd == propertiesCommand) {
		showProperties((ChatContact)getSelectedItem());
		consumed = true;
	} else
	if(cmd instanceof IconCommand) {
		IconCommand c = (IconCommand)cmd;
		if(c.kind == 2) {
			// Confirmed logout: the account is logged out before goBack, which drops this
			// account's contacts if its own contact is now offline.
			if(c.data == logoutCommand) {
				ChatAccountsList.getInstance().logoutAccount(currentAccount);
				goBack();
				consumed = true;
			} else
			if(c.data == offlineContactsCommand) {
				// Set before updateCommands so the offline contacts command is removed, then
				// request 3 is sent with the account as its only parameter.
				currentAccount.showOfflineContacts = true;
				updateCommands();
				final Vector params = new Vector();
				params.addElement(currentAccount);
				ChatAccountsList.getInstance().sendRequest((byte)3,params,null,0);
				consumed = true;
			}
		}
	}

	return consumed;
}

/**
 * Does nothing without a contact or a registered EmailInterface; otherwise passes the contact's id
 * (string 0) and name (string 3), then clears marks if this list is on screen.
 */
public final void sendEmailTo(ChatContact contact) {
	if(contact == null) return;
	final ResultCallback emailInterface = (ResultCallback)Registry.get("EmailInterface");
	if(emailInterface == null) return;
	emailInterface.onResult(contact.getString((byte)0),
			contact.getString((byte)3),null,null,null,null);
	if(isShown() == true) {
		clearMarks();
	}
}

/**
 * Builds a two-line text of name (string 3) and id (string 0) and shows it in an information
 * dialog.
 */
public final void showProperties(ChatContact contact) {
	
	if(contact == null) return;
	
	final StringBuffer infoText = new StringBuffer();
	infoText.append(LocalizedStrings.getString("NAME")).append(": ").
	append(contact.getString((byte)3)).append("\n");
	infoText.append(LocalizedStrings.getString("ID")).append(": ").
	append((contact.getString((byte)0))).append("\n");
	
	showDialog(LocalizedStrings.getString("PROPERTIES"),
			infoText.toString(),1);
	
}

public final void onItemUpdated(SelectableItem item, boolean deleted) {

	// Removing also closes any open session. A remove request is sent only for a deletion with the
	// contact's account and a non-empty id.
	removeItem(item);

	// The cast requires every item in this list to be a ChatContact.
	final ChatContact contact = (ChatContact)item;
	ChatSession session;
	if((session = contact.session) != null) closeSession(session);

	if(deleted == true && contact.account != null && StringUtil.isEmpty(contact.getString((byte)0)) == false) {
		final Vector params = new Vector();
		params.addElement(contact.account);
		params.addElement(contact.getString((byte)0));
		ChatAccountsList.getInstance().sendRequest((byte)13,params,null,0);
	}
}

public final void onItemSelected(SelectableItem item) {

	if(item instanceof ChatContact == false) return;

	final ChatContact contact = (ChatContact)item;
	// An open session is simply shown again; otherwise a new one is shown, started and then given
	// the contact's current presence.
	ChatSession session = contact.session;

	if(session == null) {
		session = new ChatSession(contact);
		session.show();
		session.start();
		session.setConnected(contact.isOnline());
	} else session.show();

}

/**
 * The box is registered with this list as its listener; onResult receives the entered id and adds
 * it to the current account.
 */
public final void onNewItem() {
	TextInputBox input = new TextInputBox(LocalizedStrings.getString("NEW_CONTACT"),
			"",500,TextField.NON_PREDICTIVE);
	input.setListener(this);
}

/**
 * A temporary contact carrying the account and id is looked up first, so an existing friend only
 * triggers an information dialog; a new one is added locally before request 12 with account and id
 * is sent.
 */
public final void addFriend(ChatAccount account,String id) {
	
	if(account == null || StringUtil.isEmpty(id) == true) return;

	// 创建新好友
	final ChatContact newContact = new ChatContact();
	newContact.setAccount(account);
	newContact.setString((byte)0,id);
	
	if(findItem(newContact) != null) {
		showDialog(LocalizedStrings.getString("INFORMATION"),
				LocalizedStrings.getString("YOU_ALREADY_HAVE_THIS_FRIEND"),1);
		return;
	}
	
	addItem(newContact);
	final Vector params = new Vector();
	params.addElement(account);
	params.addElement(id);
	ChatAccountsList.getInstance().sendRequest((byte)12,params,null,0);
	
	
}

public final void onResult(String id) {
	if(StringUtil.isEmpty(id) == true) return;
	addFriend(currentAccount,id);
}

/**
 * Leaving the list while the account's own contact is offline drops that account's contacts, so a
 * later visit starts without them.
 */
public final void goBack() {
	if(currentAccount != null && currentAccount.contact != null && currentAccount.contact.isOnline() == false) {
		removeContactsOf(currentAccount);
	}
	super.goBack();
}

public final String getEmptyText() {
	// With an account chosen, the empty-list text is that account's status name taken from
	// ChatAccount.statusNames.
	if(currentAccount == null) return super.getEmptyText();
	else return Util.getStringAt(ChatAccount.statusNames,currentAccount.status);
}

private void closeSession(ChatSession session) {

	// Order: detach, close the screen, unregister, then close the session.
	session.detach();

	session.closeScreen();
	removeSession(session);
	session.close();

}

public final void removeContactsOf(ChatAccount account) {
	// After each match the index steps back so the item that moved into the freed slot is checked
	// as well; e.g. matches at positions 2 and 3 are both removed.
	for(int i = 0;i < allItems.size();i++) {
		final ChatContact contact = (ChatContact)allItems.elementAt(i);
		if(contact.account == account) {
			onItemUpdated(contact,false);
			i--;
		}
	}
	// Called once after the loop instead of once per removed contact.
	updateRows();
}

public final void resetPresence(ChatAccount account) {
	for(int i = 0;i < allItems.size();i++) {
		final ChatContact contact = (ChatContact)allItems.elementAt(i);
		if(contact.account == account) {
			// Contacts stay listed; only presence and open unreadSessions are marked offline.
			contact.setByte((byte)1,(byte)0);
			ChatSession session;
			if((session = contact.session) != null) session.setConnected(false);
		}
	}
	updateRows();
}

/**
 * showChat only switches the filtered view; selectChat also brings this screen up.
 */
public final void selectChat(ChatAccount chatAccount) {
	showChat(chatAccount);
	showScreen();
}

public final void showChat(ChatAccount chatAccount) {

	// The filter value is set to the chosen account, and rebuildVisible runs before updateRows so
	// the rows reflect the new filter.
	currentAccount = chatAccount;
	// 所有对话
	if(chatAccount == allChats) {
		setListTitle(LocalizedStrings.getString("ALL_CHATS"));
		setIcon((Image)null);
	} else {
		setListTitle(chatAccount.contact.getString((byte)0));
		setIcon(chatAccount.getIcon());
	}
	((SearchQuery)filter).setValue(chatAccount);
	rebuildVisible();
	updateRows();
}

/**
 * Packet items are the sender contact, the receiving account's own contact and the message text,
 * in that order.
 */
public final void handleIncomingMessage(ChatPacket packet) {
	Vector params = packet.items;
	ChatContact contact = (ChatContact)params.elementAt(0);
	ChatContact selfContact = (ChatContact)params.elementAt(1);
	String msg = (String)params.elementAt(2);

	// The receiving account is found by matching a ChatAccount built from the own contact; a
	// message for an unknown account is dropped.
	ChatAccount account = (ChatAccount)ChatAccountsList.getInstance().findItem(new ChatAccount(selfContact));
	if(account == null) return;

	contact.setAccount(account);

	ChatContact duplicate;
	// 已存在
	if((duplicate = (ChatContact)findItem(contact)) != null) {
	// 新加的
	} else {
		duplicate = contact;
		addItem(duplicate);
	}

	// 会话
	ChatSession session = duplicate.session;
	// A missing session is created but not shown here; the message goes into it and the device
	// alert uses the account list's duration and vibration settings.
	if(session == null) session = new ChatSession(duplicate);
	session.receiveMessage(msg);

	MORANGE.instance.alert(ChatAccountsList.alertDuration,
			false,
			ChatAccountsList.vibrateEnabled,false,false);

	ChatAccountsList.getInstance().fillRows();
}

/**
 * Item 0 is the account's own contact and the rest are its contacts; the update is ignored for an
 * unknown or offline account.
 */
public final synchronized void handleContactsUpdate(ChatPacket packet) {
	Vector params = packet.items;
	ChatContact selfContact;
	if(params.size() > 0) {
		selfContact = (ChatContact)params.elementAt(0);
		ChatAccount account = (ChatAccount)ChatAccountsList.getInstance().findItem(new ChatAccount(selfContact));
		if(account == null || account.contact.isOnline() == false) return;
		// 所有好友
		int i = 1;
		int l = params.size();
		ChatContact newContact;
		ChatSession session;
		ChatContact duplicate;
		for(;i < l;i++) {
			newContact = (ChatContact)params.elementAt(i);
			newContact.setAccount(account);

			// New contacts are listed only when offline contacts are wanted or the contact is
			// online.
			if((duplicate = (ChatContact)findItem(newContact)) == null) {
				// 正在退出 或 用户在线，加
				if(account.showOfflineContacts == true || newContact.isOnline() == true) {
					addItem(newContact);
				}
			} else {
				// 头像打开
				session = duplicate.session;
				// 数据更新
				if(session != null && duplicate.isOnline() != newContact.isOnline())
				session.setConnected(newContact.isOnline());
				if(session != null) session.refresh();
				// 状态被更新
				duplicate.copyMasked(newContact);
				// 用户在线排序
				removeItem(duplicate);
				addItem(duplicate);
				// 未在退出、不在线且头像没打开
				if(account.showOfflineContacts == false && duplicate.isOnline() == false && session == null) {
					onItemUpdated(duplicate,false);
				}
			}
		}
		updateRows();
		ChatAccountsList.getInstance().fillRows();
	}
}

/**
 * The indicator image appears while any session is in unreadSessions and is null otherwise.
 */
public final Image getImage() {
	// 会话可见
	return hasUnreadSessions() ? Resources.getImage(ChatIcons.indicatorIcon) : null;
}

public final void dispose() {
	// 激活会话并切换到它（如果有）
	if(hasUnreadSessions()) onItemSelected(((ChatSession)unreadSessions.elementAt(unreadSessions.size() - 1)).contact);
}

public final synchronized boolean hasUnreadSessions() {
	if(unreadSessions.isEmpty() == false) return true;
	return false;
}

public final synchronized void bringToFront(ChatSession session) {
	// 移动到最后一个（活动）
	unreadSessions.removeElement(session);
	unreadSessions.addElement(session);
}

public final synchronized void removeSession(ChatSession session) {
	unreadSessions.removeElement(session);
}

}
