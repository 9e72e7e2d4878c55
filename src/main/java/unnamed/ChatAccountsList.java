/*
 * Keeps the single list of chat accounts, saves them in per-user record stores, and talks to the
 * server through ChatPacket requests sent as "IM_SERVICE" on the ".chat" channel. Replies come
 * back through readMessage and onMessage, which pick a branch by packet type. Login and add
 * requests file the account in pendingRequests under a fresh id, so that the matching reply can
 * update that same object. A list reply is merged into the local items by processResponse.
 * Separately, fillRows writes a short summary into menu rows supplied through setItems: the newest
 * unread message, or the contacts that have a session.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 *  Displays the chat screen. This screen lists all 
 *  available chat accounts. 
 *  Stores chat accounts into the <code>RecordStore</code>.
 */

public final class ChatAccountsList extends
        ItemListScreen
        implements ContentView,
                   ProtocolHandler {
    /**
     * Assigned inside the constructor itself, so getInstance returns it once the first
     * construction has run.
     */
    public static ChatAccountsList instance;
    private MORANGE app;

    /**
     * Rows handed over by setItems; fillRows does nothing while this is still null.
     */
    private Vector menuRows;

    // Custom Commands
    private Command separatorCommand;
    private Command historyCommand;
    private Command refreshCommand;
    private Command secondSeparatorCommand;
    private Command settingsCommand;

    // extra attributes
    private Hashtable pendingRequests = new Hashtable();

    // commands
    public static final byte CMD_LOGIN = (byte) 0x04;
    /**
     * The command bytes go into outgoing packets; replies are matched by the same numbers in
     * onMessage (4 after login, 6 after list, 9 after add).
     */
    public static final byte CMD_LOGOUT = (byte) 0x05;
    public static final byte CMD_LIST = (byte) 0x06;
    public static final byte CMD_ADD = (byte) 0x09;
    public static final byte CMD_DELETE = (byte) 0x0b;

    public static String vibrateKey = "CHAT_ENABLE_VIBRATION";
    public static String autoLoginKey = "CHAT_AUTO_LOGIN";
    public static String saveHistoryKey = "CHAT_SAVE_HISTORY";

    /**
     * Read once when the class loads; only the stored text "1" counts as on, and the default turns
     * vibration on but auto-login and history off.
     */
    public static boolean vibrateEnabled =
            ConfigStore.loadValueOrDefault(vibrateKey, "1").equals("1");

    /**
     * Passed to MORANGE.instance.alert when a message of a nonzero type arrives.
     */
    public static int alertDuration = 1000;

    public static boolean autoLogin =
            ConfigStore.loadValueOrDefault(autoLoginKey, "0").equals("1");

    public static boolean saveHistory =
            ConfigStore.loadValueOrDefault(saveHistoryKey, "0").equals(
                    "1");

    /**
     * Private, so the only way to create the screen is getInstance.
     */
    private ChatAccountsList() {
        super(LocalizedStrings.getString("CHAT"), 2, -1,
              1);

        instance = this;
        app = MORANGE.instance;
        menuRows = null;

        // commands
        super.newCommand =
                new Command(LocalizedStrings.getString("ADD_ACCOUNT"), Command.SCREEN,
                            super.newCommand.getPriority());

        // Priorities from backCommand minus 5 up to minus 1 keep separator, history, refresh,
        // second separator and settings in that order relative to one another.
        separatorCommand =
                new Command("-", Command.SCREEN, super.backCommand.getPriority() -
                     5);
        historyCommand =
                new Command(LocalizedStrings.getString("HISTORY"), Command.SCREEN,
                            super.backCommand.getPriority() - 4);
        refreshCommand =
                new Command(LocalizedStrings.getString("REFRESH_LIST"), Command.SCREEN,
                            super.backCommand.getPriority() - 3);
        secondSeparatorCommand =
                new Command("-", Command.SCREEN, super.backCommand.getPriority() -
                     2);
        settingsCommand =
                new Command(LocalizedStrings.getString("SETTINGS"), Command.SCREEN,
                            super.backCommand.getPriority() - 1);

        updateCommands();
        updateRows();

        Registry.register(this);
        ChatContactsList.getInstance();
        ChatHistoryScreen.getInstance();
        ChatInterface.init();

        // Uses the same ".chat" name that sendRequest sends on, so the server's replies are routed
        // to readMessage and onMessage here.
        app.network.dispatcher.registerProcessor(".chat", this);
    }

    /**
     * Synchronized so that two first calls cannot build two screens; the object made by new is
     * dropped because the constructor has already stored it in instance.
     */
    public static final synchronized ChatAccountsList getInstance() {
        if (instance == null) new ChatAccountsList();
        return instance;
    }

    /**
     * Loads the specified chat account.
     */
    public final SelectableItem loadItem(int row) {
        return new ChatAccount(row);
    }

    /**
     * Toggles chat screen commands based on
     * the selection mode of the list.
     */
    public final void onModeChanged(boolean inSelectionMode) {
        // Selection mode hides the five custom commands and normal mode adds them back, always in
        // the same order.
        if (super.inSelectionMode) {
            removeCommand(historyCommand);
            removeCommand(refreshCommand);
            removeCommand(settingsCommand);
            removeCommand(separatorCommand);
            removeCommand(secondSeparatorCommand);
        } else {
            addCommand(separatorCommand);
            addCommand(historyCommand);
            addCommand(refreshCommand);
            addCommand(secondSeparatorCommand);
            addCommand(settingsCommand);
        }
    }

    /**
     * Called when an associated <code>Command</code> has been invoked.
     */
    public final boolean handleCommand(Command c, Displayable d) {
        // For the new and delete commands the result is true only when checkOnline fails; the
        // other custom commands always return true.
        boolean stopHere = false;

        // check server connection for required commands
        if (c == super.newCommand || c == super.deleteCommand) {
            stopHere = !checkOnline();
        }

        // handle commands
        if (c == historyCommand) {
            ChatHistoryScreen.getInstance().showScreen();
            stopHere = true;
        } // 'Refresh Accounts' selected
        else
        if (c == refreshCommand) {
            // Refresh does nothing while offline, yet it still counts as handled.
            if (checkOnline()) {
                requestAccountList();
            }
            stopHere = true;
        } // Settings
        else if (c == settingsCommand) {
            ChatSettingsScreen.create().show();
            stopHere = true;
        }

        return stopHere;
    }

    /**
     * Called when an item in the chat list has been updated.
     */
    public final void onItemUpdated(SelectableItem item, boolean syncToServer) {
        // Removes the account from both the record store and the list; only with syncToServer is a
        // CMD_DELETE sent, with saveMode 1 and no id, so no reply is tracked for it.
        if (item == null || !(item instanceof ChatAccount)) return;

        ChatAccount chatAcc = (ChatAccount) item;

        deleteRecord(chatAcc);
        removeItem(chatAcc);
        if (syncToServer) {
            Vector items = new Vector();
            items.addElement(item);

            sendRequest(CMD_DELETE, items, null, 1);
        }
    }

    public final void onItemSelected(SelectableItem item) {
        ChatAccount chatAcc;
        ChatContactsList screen;

        if (!(item instanceof ChatAccount)) return;
        if (!checkOnline()) return;

        /* Check if this account is currently disconnected */
        chatAcc = (ChatAccount) item;

        // Status 0 is what logoutAccount sets; an account in that state is logged in before its
        // contacts are opened, and the contacts screen opens whatever the state.
        if (chatAcc.status == 0) {
            connectAccount(chatAcc);
        }

        screen = ChatContactsList.getInstance();
        screen.selectChat(chatAcc);
    }

    /**
     * Called when user selects the 'Add Account' command.
     */
    public final void onNewItem() {
        AddChatAccountForm.newInstance().show();
    }

    /**
     * A null id means the reply cannot be matched to any pending account; saveMode is passed
     * through unchanged to sendPacket.
     */
    public final void sendRequest(byte cmd, Vector items, String id, int saveMode) {
        ChatPacket packet = new ChatPacket(cmd, items);

        app.network.sendPacket(id,
                               "IM_SERVICE",
                               (byte) 0,
                               ".chat",
                               saveMode,
                               packet);
    }

    /**
     * Called when user adds a new chat account.
     */
    public final void requestAddAccount(ChatAccount chatAcc) {
        Vector items = new Vector();
        items.addElement(chatAcc);

        // request
        String id = Util.nextId();
        // Stored before sending so that the type 9 reply can find this exact object by id.
        pendingRequests.put(id, chatAcc);

        sendRequest(CMD_ADD, items, id, 0);
    }

    /**
     * Logs the specified chat account out.
     */
    public final void logoutAccount(ChatAccount chatAcc) {
        if (chatAcc == null) return;

        Vector items = new Vector();
        items.addElement(chatAcc);

        sendRequest(CMD_LOGOUT, items, null, 0);

        // The status is reset locally at once, without waiting for any server reply.
        chatAcc.setStatus(0);
        ChatContactsList.getInstance().removeContactsOf(chatAcc);
    }

    /**
     * Establishes connection for the chat account.
     */
    public final void connectAccount(ChatAccount chatAcc) {
        if (!checkOnline()) return;

        Vector items = new Vector();
        items.addElement(chatAcc);

        String id = Util.nextId();
        pendingRequests.put(id, chatAcc);

        sendRequest(CMD_LOGIN, items, id, 0);

        // Status 1 marks a login in flight; the type 4 reply later sets it to 2 or 3, and type 10
        // updates skip accounts still at 1.
        chatAcc.setStatus(1);
        chatAcc.showOfflineContacts = false;
    }

    /**
     * Opens the record stores of the chat accounts and the chat history.
     */
    public final void openUserStores(String text) {
        // Both store names are combined with app.username, so each user gets separate account and
        // history records.
        setStore(new DataRecordStore("ChatAccount", app.username));

        ChatHistoryScreen.getInstance().setStore(new DataRecordStore("ChatRec", app.username));
    }

    /**
     * Loads chat accounts stored in RMS.
     */
    public final void loadFromStore() {
        super.loadFromStore();
        ChatHistoryScreen.getInstance().loadFromStore();
    }

    /**
     * Processes the packet response from the server.
     */
    private void processResponse(ChatPacket packet) {
        // While progressCancelled is set, the reply is ignored and progress is left as it is.
        if (progressCancelled) return;
        // Clearing progress comes first, so the spinner goes away even if the merge below throws.
        clearProgress();

        try {
            Vector contacts = packet.items;

            int i, j;
            boolean found;
            ChatContact contact;
            ChatAccount chatAcc;

            // Remove all locally stored items that do not exist on the
            // server
            super.store.openStores();

            // onItemUpdated with false deletes locally without telling the server; removing the
            // item shifts the next one into index i, so i-- checks that index again. For example,
            // in [A,B,C] with B missing, C is checked next at index 1.
            for (i = 0; i < super.allItems.size(); i++) {
                chatAcc = (ChatAccount) super.allItems.elementAt(i);

                found = false;

                for (j = 0; j < contacts.size(); j++) {
                    contact = (ChatContact) contacts.elementAt(j);

                    // The same id as this account's record counts as a match with the server entry.
                    if (contact.handleAction(chatAcc.contact, 2)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    onItemUpdated(chatAcc, false);
                    i--;
                }
            }

            // add items not present on the device yet
            for (i = 0; i < contacts.size(); i++) {
                contact = (ChatContact) contacts.elementAt(i);

                // Every server entry is wrapped as a new account; findItem skips those already on
                // the device, so repeated refreshes do not duplicate them.
                chatAcc = new ChatAccount(contact);
                if (findItem(chatAcc) != null) continue;

                this.insertItem(chatAcc);
            }

            super.store.closeStores();

            MORANGE.instance.mainMenu.updateFocus(false, false);
            updateRows();
        } catch (Exception e) {
            app.logScreen.log("ChatAccounts.processResponse: " +
                               e);
        }
    }

    /**
     * Requests list of chat accounts from the server.
     */
    public final void requestAccountList() {
        // start the progress view
        showProgress(LocalizedStrings.getString("LOADING_CHAT_ACCOUNTS"),
                      MORANGE.instance.network);
        // No items and no id are sent; the reply arrives as packet type 6 and is handled by
        // processResponse, which also ends the progress view.
        sendRequest(CMD_LIST, null, null, 0);
    }

    /**
     * Connects all accounts.
     */
    private void connectAllAccounts() {
        // Walks visibleItems rather than allItems, so only accounts currently shown get connected.
        for (int i = 0; i < super.visibleItems.size(); i++) {
            connectAccount((ChatAccount) super.visibleItems.elementAt(i));
        }
    }

    public final void onLoggedIn() {
        // The list reply comes later, so auto-login connects the accounts already held locally,
        // not the refreshed list.
        requestAccountList();

        /* Log into all configured accounts */
        if (autoLogin) connectAllAccounts();
    }

    public final void onDisconnected() {
        // log out all accounts
        ChatAccount chatAcc;

        // logoutAccount clears contacts but leaves the account in the list.
        for (int i = 0; i < super.allItems.size(); i++) {
            chatAcc = (ChatAccount) super.allItems.elementAt(i);
            // Each account gets its own CMD_LOGOUT, and its contacts are dropped from the contacts
            // screen.
            logoutAccount(chatAcc);
        }

        fillRows();
    }

    public final boolean isLoaded() {
        return true;
    }

    public final Image getAvatar() {
        return Resources.getImage(ChatIcons.appIcon);
    }

    public final String getTitle() {
        return LocalizedStrings.getString("CHAT");
    }

    public final String getId() {
        return "SmartListChatAccounts";
    }

    public final void setItems(Vector items) {
        this.menuRows = items;
    }

    public final void fillRows() {
        // Every row is reset first, so rows that are not configured below show nothing.
        Vector menuItems = menuRows;
        if (menuItems == null) return;

        MenuItem.resetAll(menuItems);

        // check for existing chat session
        SelectableItem c;
        ChatContactsList chatScreen = ChatContactsList.getInstance();
        Vector allSessions = chatScreen.unreadSessions;

        // With unread sessions, only the last segment of the latest one is shown, in
        // row 0, and nothing else is configured. A session with no segments leaves the rows as
        // reset.
        if (!allSessions.isEmpty()) {
            ChatSession session =
                    (ChatSession) allSessions.elementAt(allSessions.size() - 1);
            Vector segments = session.getPendingSegments();

            if (!segments.isEmpty()) {
                Segment segment =
                        (Segment) segments.elementAt(segments.size() - 1);
                String message = segment.text;
                MenuItem.itemAt(menuItems, 0).configure(session.contact.getName() +
                                ": " + message,
                                session.getIcon(),
                                session.contact.getDefaultIcon(),
                                session.contact,
                                this,
                                0);
            }

            return;
        }

        // create a list of contacts with some history
        Vector contacts = chatScreen.allItems;

        // The loop stops at size minus 1 to keep the last row free for "show all". With 4 rows and
        // 5 contacts that have sessions, rows 0 to 2 get contacts and row 3 gets SHOW_ALL.
        int index = 0;

        for (int i = 0; i < contacts.size() && index < menuItems.size() - 1;
                i++) {
            c = (SelectableItem) contacts.elementAt(i);

            // Only contacts with a session count as having history.
            if (!(c instanceof ChatContact) || ((ChatContact) c).session == null) {
                continue;
            }

            MenuItem.itemAt(menuItems, index).configure(((ChatContact) c).getName(),
                                                         c.getIcon(),
                                                         c.getDefaultIcon(),
                                                         c,
                                                         this,
                                                         0);
            index++;
        }

        // No contact with a session leaves a single "no chat in progress" row.
        if (index == 0) {
            MenuItem.itemAt(menuItems, 0).set(LocalizedStrings.getString("NO_CHAT_IN_PROGRESS"),
                                               null,
                                               null,
                                               null,
                                               0);
        } else {
            // there are chat histories
            MenuItem.itemAt(menuItems, index).set(LocalizedStrings.getString("SHOW_ALL"),
                                  null,
                                  ChatContactsList.allChats,
                                  this,
                                  1);
        }
    }

    public final boolean hasContent() {
        return (super.visibleItems.size() > 0);
    }

    public final boolean needsAttention() {
        return ChatContactsList.getInstance().hasUnreadSessions();
    }

    public final void openRow(MenuItem item) {
        Object obj = item.action;

        // Checked by identity against the ChatContactsList.allChats marker that fillRows puts on
        // the SHOW_ALL row; contact rows go to onItemSelected instead.
        if (obj == ChatContactsList.allChats) {
            ChatContactsList.getInstance().selectChat((ChatAccount) obj);
        } else if (item.action instanceof ChatContact) {
            ChatContactsList.getInstance().onItemSelected(
                    (ChatContact) item.action);
        }
    }

    public final ContentSink readMessage(P2pMessage msg)
            throws IOException {
        return new ChatPacket(msg);
    }

    public final void onMessage(byte type,
                                 String sender,
                                 String id,
                                 ContentSink content) {
        // Stops as soon as Util.checkError returns false for the content.
        if (!Util.checkError(content, this)) return;

        try {
            ChatPacket packet = (ChatPacket) content;

            // chat is external
            if (type != 0) {
                ContactInterface chatIntf = (ContactInterface) Registry
                        .get("ContactInterface");

                if (chatIntf != null) {
                    // alert user
                    MORANGE.instance.alert(alertDuration,
                               false,
                               vibrateEnabled,
                               false,
                               false);

                    String text = (String) packet.items.elementAt(0);
                    chatIntf.onMessage(type, sender, text);
                }

                return;
            }

            Vector items = packet.items;
            ChatAccount chatAcc;
            Byte result;

            // Packet types not listed here are ignored without any log entry.
            switch (packet.type) {
                case 1:
                    ChatContactsList.getInstance().handleIncomingMessage(packet);
                    break;

                case 2:
                case 3:
                case 7:

                    ChatContactsList.getInstance().handleContactsUpdate(packet);
                    break;

                case 4:
                    // A result of 0 gives status 2 and any other value gives status 3; a reply
                    // whose id is not pending is ignored.
                    result = (Byte) items.elementAt(0);

                    chatAcc = (ChatAccount) pendingRequests.remove(id);

                    if (chatAcc != null) {
                        switch (result.byteValue()) {
                            case 0:
                                chatAcc.setStatus(2);
                                break;

                            default:
                                chatAcc.setStatus(3);
                                break;
                        }

                        ChatContactsList.getInstance().refresh();
                        updateRows();
                    }
                    break;

                case 6:
                    processResponse(packet);
                    break;

                case 9:
                    result = (Byte) items.elementAt(0);
                    // remove makes each id answerable once, so a second reply with the same id
                    // breaks out here.
                    chatAcc = (ChatAccount) pendingRequests.remove(id);

                    if (chatAcc == null) break;

                    // store the returned status byte
                    chatAcc.contact.setByte((byte) 1,
                                            result.byteValue());

                    // Only a zero result adds the account to the list, but the status byte is
                    // stored and waiting threads are woken whatever the result.
                    if (result.byteValue() == 0) {
                        this.insertItem(chatAcc);
                    }

                    synchronized (chatAcc) { // notify the waiting thread
                        chatAcc.notifyAll();
                    }

                    updateRows();
                    break;

                case 10:
                    chatAcc = (ChatAccount) items.elementAt(0);

                    // status information byte
                    ((Byte) items.elementAt(1)).byteValue();

                    // The packet carries a new account object, so the local copy is looked up
                    // before its status is changed; unknown accounts and logins still in flight
                    // are left alone.
                    chatAcc = (ChatAccount) findItem(chatAcc);

                    if (chatAcc == null || chatAcc.status == 1) {
                        break;
                    }

                    chatAcc.setStatus(4);

                    ChatContactsList.getInstance().resetPresence(chatAcc);
                    ChatContactsList.getInstance().refresh();
                    updateRows();
                    break;
            }
        } catch (Exception e) {
            // Any failure while handling a message is only logged, and the packet is dropped.
            MORANGE.instance.logScreen.log("processChat: " +
                                            e);
        }
    }
}
