/*
 * Shows one ContactEntry as a list of action rows and turns selections and commands into work done
 * by ContactsScreen or ContactEditForm. showContact rebuilds every row from the contact field, so
 * refresh, a confirmed add-friend and ContactModule's onChatClosed all redraw through it. The row
 * fields serve as identity keys for onItemSelected, and the contact field is the shared state
 * every action reads until goBack clears it. getInstance creates the screen on first use.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ContactScreen extends ItemListScreen {
    public static ContactScreen instance;
    
    public Command addFriendCommand;
    public Command editCommand;
    
    public ContactEntry contact;

    public BaseLabeledItem addFriendItem;
    public BaseLabeledItem nameItem;
    public BaseLabeledItem emailItem;
    public BaseLabeledItem mobileItem;
    public BaseLabeledItem officeItem;
    public BaseLabeledItem homeItem;
    
    public BaseLabeledItem chatItem;
    
    /**
     * The constructor stores itself in instance, so calling new without assigning the result is
     * enough.
     */
    public static final synchronized ContactScreen getInstance() {
        if (instance == null) {
            new ContactScreen();
        }
        
        return instance;
    }
    
    public ContactScreen() {
        super(LocalizedStrings.getString("CONTACT"), 2, 0, -1);
        supportSearch = false;
        
        instance = this;

        // Clearing the inherited new and default commands leaves edit as the only fixed command.
        // addFriendCommand is added or removed per contact in showContact.
        newCommand = null;
        defaultCommand = null;
        
        editCommand = new Command(LocalizedStrings.getString("EDIT"), Command.SCREEN, 1);
        addFriendCommand = new Command(LocalizedStrings.getString("ADD_AS_FRIEND"), Command.SCREEN, 0);

        addCommand(editCommand);
    }
    
    /**
     * Shown only when a chat module is registered. A contact counts as online when either presence bit
     * (isOnline, isComputerOnline) is set: the icon is in color when online and gray when offline.
     */
    private void addChatItem(ContactEntry contact) {
    	// Without a registered chat store, no chat row is added and chatItem stays null.
    	final ResourceStore chatList = (ResourceStore)Registry.get("ChatInterface");
    	
    	if (chatList == null) {
    		return;
    	}
    	
        final String title = LocalizedStrings.getString("CHAT");
        String subtitle = null;
        Image image = Resources.getGrayImage(IconResources.chatIcon);
        final Object session = contact.chatSession;

    	if (contact.isOnline() || contact.isComputerOnline()) {
    		if (session == null) {
    			subtitle = contact.getDisplayName() + " " + LocalizedStrings.getString("IS_ONLINE");
    		} else {
    			subtitle = LocalizedStrings.getString("CHAT_IN_PROGRESS");
    		}

    		image = Resources.getImage(IconResources.chatIcon);
    	} else {
    		subtitle = contact.getDisplayName() + " " + LocalizedStrings.getString("IS_OFFLINE");
    		image = Resources.getGrayImage(IconResources.chatIcon);
    	}
    	
    	// An existing session replaces the presence icon with the store's own image. When the
    	// store reports the session as loaded, it also replaces the subtitle with the new-message
    	// text.
    	if (session != null) {
    		// there exists a chat session with the contact
    	    
    		if (chatList.isLoaded(session)) {
    			subtitle = LocalizedStrings.getString("YOU_HAVE_NEW_MESSAGE");
    		}
    		
    		image = chatList.getImage(session);
    	}
    	
        final BaseLabeledItem item = new BaseLabeledItem(title, subtitle, "", image);
        addItem(item);
        chatItem = item;
    }
    
    /**
     * A null contact leaves the screen unchanged. Every row field is reset first, so addFriendItem
     * and chatItem, which are only set for some contacts, cannot keep rows from the previous
     * contact.
     */
    public final void showContact(final ContactEntry contact) {
        if (contact == null) {
            return;
        }
        
        clearItems();
        addFriendItem = null;
        nameItem = null;
        emailItem = null;
        mobileItem = null;
        officeItem = null;
        homeItem = null;
        chatItem = null;
        this.contact = contact;
        
        setListTitle(contact.getText(1));
        
        // Only a contact with a positive id that is not approved gets the add-friend row and
        // command. Removing the command otherwise stops it from lingering after such a contact was
        // shown.
        if (contact.hasPositiveId() && !contact.isApproved()) {
        	// is not my friend
        	addFriendItem = new BaseLabeledItem(LocalizedStrings.getString("NEW_FRIEND"), LocalizedStrings.getString("ADD_AS_FRIEND"), "", Resources.getImage(IconResources.unapprovedIcon));
        	addItem(addFriendItem);
        	addCommand(addFriendCommand);
        } else {
        	removeCommand(addFriendCommand);
        }
        
        nameItem = new BaseLabeledItem(LocalizedStrings.getString("NAME"), contact.getString((byte) 3), "", Resources.getImage(IconResources.contactIcon));
        addItem(nameItem);
        
        // The email row is always built, and labelled as a write action only when an email module
        // is registered. It is added to the list only when the address is non-empty.
        final String email = contact.getString((byte) 2);
        
        if (Registry.get("EmailInterface") != null) {
        	emailItem = new BaseLabeledItem(LocalizedStrings.getString("WRITE_EMAIL"), email, "", Resources.getImage(IconResources.emailIcon));
        } else {
        	emailItem = new BaseLabeledItem(LocalizedStrings.getString("EMAIL"), email, "", Resources.getImage(IconResources.emailIcon));
        }
        
        if (!StringUtil.isEmpty(email)) {
        	addItem(emailItem);
        }
        
        // Chat is offered only for a positive id, the same test that blocks editing in
        // editContact.
        if (contact.hasPositiveId()) {
        	// add chat option
        	addChatItem(contact);
        }
        
        // Phone rows appear in the order mobile, office, home, read from slots 4, 6 and 5, each
        // only when non-empty.
        final String mobile = contact.getString((byte) 4);
        mobileItem = new BaseLabeledItem(LocalizedStrings.getString("CALL_MOBILE"), mobile, "", Resources.getImage(IconResources.mobileIcon));
        
        if (!StringUtil.isEmpty(mobile)) {
        	addItem(mobileItem);
        }
        
        final String office = contact.getString((byte) 6);
        officeItem = new BaseLabeledItem(LocalizedStrings.getString("CALL_OFFICE"), office, "", Resources.getImage(IconResources.officeIcon));
        
        if (!StringUtil.isEmpty(office)) {
        	addItem(officeItem);
        }
        
        final String home = contact.getString((byte) 5);
        homeItem = new BaseLabeledItem(LocalizedStrings.getString("CALL_HOME"), home, "", Resources.getImage(IconResources.homeIcon));
        
        if (!StringUtil.isEmpty(home)) {
        	addItem(homeItem);
        }
        
        updateRows();
    }
    
    public final void showAndRefresh(final ContactEntry contact) {
    	showContact(contact);
    	showScreen();
    }

    /**
     * With contact cleared, a later refresh calls showContact with null and changes nothing.
     */
    public final void goBack() {
    	contact = null;
    	super.clearItems();
    	super.updateRows();
        super.goBack();
    }
    
    public final void refresh() {
    	showContact(contact);
    }

    public final void onModeChanged(boolean multiMode) {
        
    }

    /**
     * Assumes contact is set. A contact with a positive id gets an information dialog instead of
     * the edit form.
     */
    public final void editContact() {
    	if (contact.hasPositiveId()) {
    		showDialog(LocalizedStrings.getString("INFORMATION"), LocalizedStrings.getString("CANNOT_EDIT_MORANGE_CONTACT"), 1);
    	} else {
    		final ContactEditForm form = ContactEditForm.create();
    		form.load(contact);
    	}
    }
    
    /**
     * Deletion and add-friend both use dialog type 12, and a kind-2 IconCommand tells them apart
     * by its data. That data is addFriendItem only when confirmAddFriend opened the dialog. A
     * confirmed add-friend marks and syncs the contact, then redraws; any other kind-2 result is
     * treated as deletion and leaves the screen. Kind 3 only clears marks and leaves handled
     * false.
     */
    public final boolean handleCommand(Command cmd, Displayable from) {
        boolean handled = false;        
        
        if (cmd == editCommand) {
            editContact();
            handled = true;
        } else if (cmd == deleteCommand) {
            clearMarks();
            showDialog(LocalizedStrings.getString("CONFIRM"), LocalizedStrings.getString("CONFIRM_DELETION"), 12);
            handled = true;
        } else if (cmd instanceof IconCommand) {
            final IconCommand icmd = (IconCommand)cmd;
            
            switch (icmd.kind) {
            case 2:
            	clearMarks();
            	
            	if (addFriendItem != null && icmd.data == addFriendItem) {
            		// user wants to add as friend
            		ContactsScreen.getInstance().markAndSync(contact);
            		refresh();
            	} else {
            		// delete contact
            		ContactsScreen.getInstance().onItemUpdated(contact, true);
            		goBack();
            	}
            	
                handled = true;
                break;

            case 3:
            	clearMarks();
            	break;
            }
        } else if (cmd == addFriendCommand) {
            confirmAddFriend();
        }
        
        return handled;
    }
    
    public final void onItemUpdated(SelectableItem item, boolean updated) {
        
    }
    
    /**
     * The message joins the ADD string, the display name and ' ?'. addFriendItem is passed as the
     * dialog data, which handleCommand checks to tell this dialog from the deletion one.
     */
    private void confirmAddFriend() {
        final String message = LocalizedStrings.getString("ADD") + " " + contact.getDisplayName() + " ?";
        showDialog(LocalizedStrings.getString("CONFIRMATION"), message, 12, addFriendItem);
    }
    
    /**
     * Rows are matched by identity against the fields set in showContact. An empty email or number
     * falls back to editing the contact. A call reads text part 2 of the selected row.
     */
    public final void onItemSelected(SelectableItem item) {
    	if (item == nameItem) {
    		// edit name
    		editContact();
    	} else if (item == emailItem) {
    		// send email
    		final String email = contact.getString((byte) 2);
    		
    		if (StringUtil.isEmpty(email)) {
    			editContact();
    		} else {
    			ContactsScreen.getInstance().sendEmail(contact);
    		}
        } else if (item == chatItem) {
            // open chat
            ContactsScreen.getInstance().openChat(contact);
        } else if (item == mobileItem || item == officeItem || item == homeItem) {
        	// call number
        	String number = item.getText(2);
        	
        	if (StringUtil.isEmpty(number)) {
        		editContact();
        	} else {
        		ContactsScreen.getInstance().callNumber(number);
        	}
        } else if (item == addFriendItem) {
    		confirmAddFriend();
    	}
    }
    
    public final void onNewItem() {
        
    }
    
}
