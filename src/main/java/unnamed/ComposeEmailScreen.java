/*
 * Builds and runs the email composing form. A caller opens it with open or openWithMode, which
 * fills the recipient, copy, subject and body fields, adds any attachments and, for a message
 * without quoted original text, an account picker. show then either opens the contact picker when
 * To is empty or shows the form and moves focus. Contact and file picks come back through
 * onItemAction. Send checks To, then on a new thread builds an Email with status 5, saves it and
 * hands a ControlPacket to EmailScreen; Save builds one with status 4 and stays on the form.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ComposeEmailScreen extends Screen implements CommandListener, ItemCallback, Runnable {
    private ChoiceGroup accountChoice;
    private TextField toField;
    private TextField ccField;
    private TextField bccField;
    private TextField subjectField;
    private TextField bodyField;
    private StringItem originalMessageItem;
    private StringItem attachmentItem;
    /**
     * Marks where the attachment summary goes; refreshAttachmentItem inserts it directly after
     * this item.
     */
    private ImageItem attachmentPlaceholder;

    private Command addToCommand;
    private Command addCcCommand;
    private Command addBccCommand;
    private Command sendCommand;
    private Command menuBackCommand;
    private Command addAttachmentCommand;
    private Command clearAttachmentsCommand;
    private Command saveCommand;

    /**
     * The email being answered or reopened; buildEmail reads it when originalMessageItem is set,
     * and run may update its status.
     */
    private Email originalEmail;

    /**
     * Null until the first attachment is added and set back to null by clearAttachments;
     * buildEmail hands this same Vector to the Email, not a copy.
     */
    private Vector attachments;
    /**
     * The field that the next picked contact address is appended to; addRecipient ignores picks
     * while it is null.
     */
    private TextField focusedField;
    /**
     * Maps each picked address to its display name so parseRecipients can attach the name;
     * addresses typed by hand have no entry and get a null name.
     */
    private Hashtable recipientNames;
    /**
     * 0 when opened through open; run marks the original email with status 2 only when this is 1.
     */
    private byte sendMode;

    /**
     * Creates the commands and items but adds none of them to the form; openWithMode and
     * updateCommands do that.
     */
    public ComposeEmailScreen() {
        super(LocalizedStrings.getString("COMPOSE_EMAIL"));
        focusedField = null;
        recipientNames = new Hashtable();
        sendMode = 0;

        // Priorities 1 to 8 order the menu, Send first and Back last.
        sendCommand = new Command(LocalizedStrings.getString("SEND"), Command.SCREEN, 1);
        saveCommand = new Command(LocalizedStrings.getString("SAVE"), Command.SCREEN, 2);
        addToCommand = new Command(LocalizedStrings.getString("ADD_TO"), Command.SCREEN, 3);
        addCcCommand = new Command(LocalizedStrings.getString("ADD_CC"), Command.SCREEN, 4);
        addBccCommand = new Command(LocalizedStrings.getString("ADD_BCC"), Command.SCREEN, 5);
        addAttachmentCommand = new Command(LocalizedStrings.getString("ADD_ATTACHMENT"), Command.SCREEN, 6);
        clearAttachmentsCommand = new Command(LocalizedStrings.getString("CLEAR_ATTACHMENTS"), Command.SCREEN, 7);
        menuBackCommand = new Command(LocalizedStrings.getString("BACK"), Command.SCREEN, 8);

        accountChoice = new ChoiceGroup(LocalizedStrings.getString("EMAIL_ACCOUNT"), Choice.POPUP);
        toField = new TextField(LocalizedStrings.getString("TO"), null, EmailScreen.maxFieldSize, TextField.EMAILADDR);
        ccField = new TextField(LocalizedStrings.getString("CC"), null, EmailScreen.maxFieldSize, TextField.EMAILADDR);
        bccField = new TextField(LocalizedStrings.getString("BCC"), null, EmailScreen.maxFieldSize, TextField.EMAILADDR);
        subjectField = new TextField(LocalizedStrings.getString("SUBJECT"), null, EmailScreen.maxFieldSize, TextField.ANY);
        bodyField = new TextField("", null, EmailScreen.maxFieldSize, TextField.ANY);
        attachmentPlaceholder = new ImageItem("", Resources.getImage(Resources.lineKey), ImageItem.LAYOUT_DEFAULT, "");
    }

    public final static synchronized ComposeEmailScreen newInstance() {
        return new ComposeEmailScreen();
    }

    /**
     * Mode 0 means sending never changes the original email's status.
     */
    public final void open(String to, String recipientName, String cc, String subject, Object body, Vector attachmentData, Email original) {
    	openWithMode(to, recipientName, cc, subject, body, attachmentData, original, (byte)0);
    }

    /**
     * body is either a String used as the body text, or a Vector whose element 0 is quoted
     * original text shown read-only and whose optional element 1 is the body text.
     */
    public final void openWithMode(String to, String recipientName, String cc, String subject, Object body, Vector attachmentData, Email original, byte mode) {
    	this.sendMode = mode;
        this.originalEmail = original;
        this.attachmentItem = null;
        addItem(toField);
        String bcc = null;
        // Status 4 is the value Save writes, so a reopened saved message takes its own copy and
        // blind-copy lists in place of the cc argument.
        if (original != null && original.getByte((byte) 0) == 4) {
            cc = original.getCcAddresses();
            bcc = original.getBccAddresses();
        }
        // CC and BCC fields are added only when they have text; otherwise addRecipient inserts
        // them when first used.
        if (!StringUtil.isEmpty(cc)) {
            setFieldText(ccField, cc);
            addItem(ccField);
        }
        if (!StringUtil.isEmpty(bcc)) {
            setFieldText(bccField, bcc);
            addItem(bccField);
        }
        addItem(subjectField);
        addItem(attachmentPlaceholder);
        addItem(bodyField);
        String bodyText = "";
        if (body instanceof String) {
            bodyText = (String)body;
        }
        else if (body instanceof Vector) {
            Vector messageBody = (Vector)body;
            String replyContext = (String)messageBody.elementAt(0);
            if (!StringUtil.isEmpty(replyContext)) {
                originalMessageItem = new StringItem("--- " + LocalizedStrings.getString("ORIGINAL_MESSAGE") + " ---\n", replyContext);
                originalMessageItem.setPreferredSize(BaseScreen.screenWidth, -1);
            }
            addItem(originalMessageItem);
            if (messageBody.size() > 1) {
                bodyText = (String)messageBody.elementAt(1);
            }
        }
        // Four newlines give an empty body some blank lines; addGreeting treats exactly this value
        // as still empty.
        if (StringUtil.isEmpty(bodyText)) {
            bodyText = "\n\n\n\n";
        }
        setFieldText(toField, to);
        setFieldText(subjectField, subject);
        setFieldText(bodyField, bodyText);

        // Runs after the body is set, so the greeting goes in front of the placeholder or given
        // text only when that body is blank.
        addGreeting(recipientName);

        // Attachments come as triples of path, name and size
        if (attachmentData != null) {
            // A size that is not a multiple of three drops the trailing partial group, e.g. 7
            // elements give 2 attachments.
            int count = attachmentData.size() / 3;
            for (int i = 0; i < count; i++) {
                String path = (String)attachmentData.elementAt(i * 3);
                String name = (String)attachmentData.elementAt(i * 3 + 1);
                Integer size = (Integer)attachmentData.elementAt(i * 3 + 2);
                addAttachment(new EmailAttachment(path, name, size.intValue()));
            }
        }

        // With quoted original text, buildEmail copies field 3 from the original, so the account
        // picker is built only otherwise.
        if (originalMessageItem == null) {
            // The address saved under EMAIL_ plus the username is listed first, ahead of the
            // stored accounts.
            String userAddress = ConfigStore.loadValue("EMAIL_" + MORANGE.instance.username);
            if (!StringUtil.isEmpty(userAddress)) {
                accountChoice.append(userAddress, null);
            }
            Vector accounts = EmailAccounts.getInstance().allItems;
            for (int i = 0; i < accounts.size(); i++) {
                EmailAccount account = (EmailAccount)accounts.elementAt(i);
                accountChoice.append(account.getString((byte) 0), null);
            }
            if (accountChoice.size() > 0) {
                // Falls back to the first entry when the remembered index is too large, e.g.
                // lastEmailbox 3 with two entries selects 0.
                accountChoice.setSelectedIndex(EmailScreen.lastEmailbox < accountChoice.size() ? EmailScreen.lastEmailbox : 0, true);
                // The picker goes at the top of the form, above the To field.
                insertItem(0, accountChoice);
            }
        }

        updateCommands();
        show();
    }

    /**
     * Checks every 200 ms, starting after 200 ms, until the screen reports it is active, then
     * moves focus to subject or body and cancels itself.
     */
    private void scheduleFocusCheck() {
        TimerTask timerTask = new TimerTask() {
            private final ComposeEmailScreen screen;

            public final void run() {
                if (screen.isActive()) {
                    screen.focusSubjectOrBody();
                    this.cancel();
                }
            
            }

            
            {
                // Captures the enclosing screen for the timer task.
                this.screen = ComposeEmailScreen.this;                
            }
        };
        MORANGE.instance.getTimer().schedule(timerTask, 200L, 200L);
    }

    public final void show() {
        // With no To address, the current displayable is recorded as the screen to go back to,
        // unwrapping the shared canvas and navigator to the screen they hold, and the contact
        // picker opens in place of the form.
        if (StringUtil.isEmpty(toField.getString())) {
            super.previous = MORANGE.instance.display.getCurrent();
            if (super.previous == BaseScreen.canvas) {
                super.previous = BaseScreen.canvas.currentScreen;
            } else if (super.previous == Screen.navigator) {
                super.previous = Screen.navigator.model;
            }
            // Points the pick at To, so the chosen contact fills that field.
            focusedField = toField;
            if (!pickContact()) {
                // The form is shown here only if no contact picker could open.
                super.show();
            }
        } else {
            super.show();
            scheduleFocusCheck();
        }
    }

    /**
     * Returns false when no ContactInterface is registered, otherwise whatever the picker reports.
     */
    public final boolean pickContact() {
        ContactInterface contactListener = (ContactInterface)Registry.get("ContactInterface");
        return contactListener == null ? false : contactListener.showContactPicker(this);
    }

    /**
     * Does nothing when no FilesInterface is registered.
     */
    public final void pickFile() {
        FilesInterface fileListener = (FilesInterface)Registry.get("FilesInterface");
        if (fileListener == null) {
            return;
        }
        fileListener.onResult(this);
    }

    /**
     * Focuses the subject while it is empty, else the body.
     */
    public final void focusSubjectOrBody() {
        if (StringUtil.isEmpty(subjectField.getString())) {
            MORANGE.instance.display.setCurrentItem(subjectField);
        } else {
            MORANGE.instance.display.setCurrentItem(bodyField);
        }
    }

    /**
     * Keeps the summary item in step with attachments: on the first attachment it is inserted
     * after the placeholder, its text becomes field 1 of each attachment joined by semicolons,
     * e.g. a.jpg;b.txt, and it is removed when the list is null or empty. The menu is refreshed
     * last so Clear tracks the list.
     */
    private void refreshAttachmentItem() {
        if (attachments != null && !attachments.isEmpty()) {
            if (attachmentItem == null) {
                attachmentItem = new StringItem(LocalizedStrings.getString("ATTACHMENT"), null);
                for (int i = 0; i < getItemCount(); i++) {
                    if (getItem(i) == attachmentPlaceholder) {
                        insertItem(i + 1, attachmentItem);
                        break;
                    }
                }
            }
            Vector fileNames = new Vector();
            for (int i = 0; i < attachments.size(); i++) {
                fileNames.addElement(((EmailAttachment)attachments.elementAt(i)).getString((byte) 1));
            }
            String namesJoined = StringUtil.join(fileNames, ";");
            attachmentItem.setText(namesJoined);
        } else if (attachmentItem != null) {
            for (int i = 0; i < getItemCount(); i++) {
                if (getItem(i) == attachmentItem) {
                    removeItem(i);
                    attachmentItem = null;
                    break;
                }
            }
        }
        updateCommands();
    }

    private void clearAttachments() {
        attachments = null;
        refreshAttachmentItem();
    }

    private void addAttachment(EmailAttachment attachment) {
        if (attachments == null) {
            attachments = new Vector();
        }
        attachments.addElement(attachment);
        refreshAttachmentItem();
    }

    /**
     * Adds the fixed commands on each call; the attachment commands need a registered
     * FilesInterface, and Clear also needs a non-empty list. The removals drop commands left from
     * an earlier call.
     */
    public final void updateCommands() {
        addCommand(sendCommand);
        addCommand(addToCommand);
        addCommand(addCcCommand);
        addCommand(addBccCommand);
        addCommand(menuBackCommand);
        addCommand(saveCommand);
        FilesInterface fileListener = (FilesInterface)Registry.get("FilesInterface");
        if (fileListener != null) {
            addCommand(addAttachmentCommand);
            if (attachments != null && !attachments.isEmpty()) {
                addCommand(clearAttachmentsCommand);
            }
            else
            {
            	removeCommand(clearAttachmentsCommand);
            }
        }
        else
        {
        	removeCommand(addAttachmentCommand);
        	removeCommand(clearAttachmentsCommand);
        }
    }

    /**
     * Splits the field text on spaces, commas and semicolons, e.g. "a@x, b@y" gives two contacts,
     * each with field 0 set to the address and field 1 to its name from recipientNames. Any
     * exception is logged and the contacts gathered so far are returned.
     */
    private Vector parseRecipients(TextField recipientField) {
        Vector recipientList = new Vector();
        ContactInterface contactListener = (ContactInterface)Registry.get("ContactInterface");
        try {
            String addressString = StringUtil.nullToEmpty(recipientField.getString());
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(addressString, " ,;");
            while (tokenizer.hasMoreElements()) {
                String address = tokenizer.nextToken();
                if (StringUtil.isEmpty(address)) {
                    continue;
                }
                BitFieldRecord contact = new EmailContact();
                contact.setString((byte) 0, address);
                contact.setString((byte) 1, (String)recipientNames.get(address));
                if (contactListener != null) {
                    // Passes each address to the contact module when one is registered.
                    contactListener.onDetails(null, address, null, null, null);
                }
                recipientList.addElement(contact);
            }
        }
        catch (Exception e) {
            MORANGE.instance.logScreen.log("getRecipientList: " + e);
        }
        return recipientList;
    }


    /**
     * Builds a new Email with a fresh id and the given status; if any step throws, it logs and
     * returns null.
     */
    private Email buildEmail(byte status) {
        try {
            Email newEmail = new Email(-1);
            newEmail.setString((byte) 0, Util.nextId());
            // With quoted original text, the reference is the original's header suffix or, when
            // that is empty, its field 0, and field 3 is copied from the original.
            if (originalMessageItem != null) {
                String referenceId = originalEmail.getHeaderSuffix();
                if (StringUtil.isEmpty(referenceId)) {
                    referenceId = originalEmail.getString((byte) 0);
                }
                newEmail.setHeaderSuffix(referenceId);
                newEmail.setString((byte) 3, originalEmail.getString((byte) 3));
            } else if (accountChoice.size() > 0) {
                int selectedAccount = accountChoice.getSelectedIndex();
                if (selectedAccount >= 0) {
                    newEmail.setString((byte) 3, accountChoice.getString(selectedAccount));
                }
                // Stores the chosen picker index only when it changed, so the next message
                // preselects the same entry.
                if (selectedAccount != EmailScreen.lastEmailbox) {
                    EmailScreen.lastEmailbox = selectedAccount;
                    ConfigStore.saveValue(EmailScreen.lastEmailboxKey, String.valueOf(selectedAccount));
                }
            }
            newEmail.setByte((byte) 0, status);
            newEmail.setTo(parseRecipients(toField));
            newEmail.setCc(parseRecipients(ccField));
            newEmail.setBcc(parseRecipients(bccField));
            EmailBody emailBody = new EmailBody();
            emailBody.body = bodyField.getString();
            newEmail.body = emailBody;
            newEmail.setString((byte) 1, subjectField.getString());
            newEmail.setLong((byte) 0, System.currentTimeMillis());
            newEmail.attachments = attachments;
            return newEmail;
        }
        catch (Exception e) {
            MORANGE.instance.logScreen.log("makeEmail: " + e);
            return null;
        }
    }


    /**
     * Rejects an empty To field with an alert. Otherwise it switches EmailScreen to the main menu
     * and runs the build, save and send in run on a new thread.
     */
    private void sendEmail() {
        if (StringUtil.isEmpty(toField.getString())) {
            Display.getDisplay(MORANGE.instance).setCurrent(new ErrorAlert(LocalizedStrings.getString("PLEASE_FILL_IN_RECIPIENT_ADDRESS")));
            return;
        }
        EmailScreen.getInstance().showScreenWith(MORANGE.instance.mainMenu);
        new Thread(this).start();
    }

    /**
     * A message without quoted original text goes as packet type 1 holding only the email;
     * otherwise as type 2 holding the reference first and then the email.
     */
    public final void run() {
        Email email = buildEmail((byte)5);
        saveEmail(email);
        Vector data = new Vector();
        int packetType = 0;
        if (originalMessageItem == null) {
        	packetType = 1;
            data.addElement(email);
        } else {
        	packetType = 2;
            data.addElement(email.getHeaderSuffix());
            data.addElement(email);
        }
        ControlPacket packet = new ControlPacket((byte)packetType, data);
        EmailScreen.getInstance().sendRequest(email.getString((byte) 0), packet, 1);
        
        // Update the status of the answered email and store it again
        if (sendMode == 1 && originalEmail != null && originalEmail.isReceived()) {
            byte replyStatus = originalEmail.getByte((byte) 0);
            // Statuses 4 and 2 are left as they are; any other status becomes 2 and the original
            // is saved again.
            if (replyStatus != 4 && replyStatus != 2) {
                originalEmail.setByte((byte) 0, (byte)2);
                EmailScreen.getInstance().saveRecord(originalEmail, false);
            }
        }
        // Resets the form after the send request has been handed over.
        clearFields();
    }

    /**
     * Stores the record, adds it to EmailScreen's list and, when the opened original has status 4,
     * tells EmailScreen it changed; failures are logged, not thrown.
     */
    private void saveEmail(Email email) {
        try {
            EmailScreen.getInstance().saveRecord(email, true);
            EmailScreen.getInstance().addEmail(email);
            if (originalEmail != null && originalEmail.getByte((byte) 0) == 4) {
                EmailScreen.getInstance().onItemUpdated(originalEmail, false);
            }
        }
        catch (Exception e) {
            MORANGE.instance.logScreen.log("saveEmail: " + e);
        }
    }

    /**
     * Each Add command points focusedField at its field first, so the contact picked next is added
     * there.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == addToCommand) {
            focusedField = toField;
            pickContact();
        } else if (command == addCcCommand) {
            focusedField = ccField;
            pickContact();
        } else if (command == addBccCommand) {
            focusedField = bccField;
            pickContact();
        } else if (command == menuBackCommand) {
            back();
        } else if (command == addAttachmentCommand) {
            pickFile();
        } else if (command == clearAttachmentsCommand) {
            clearAttachments();
        } else if (command == sendCommand) {
            sendEmail();
        } else if (command == saveCommand) {
            // Saving uses status 4 and leaves the form open.
            Email email = buildEmail((byte)4);
            saveEmail(email);
        }
    }

    /**
     * Null or empty names do nothing. The greeting goes in front only while the body is empty or
     * still the four-newline placeholder, e.g. name Ann gives the before-text, Ann, the
     * after-text, a newline and then the old body; text the user wrote is left alone.
     */
    public final void addGreeting(String participant) {
        if (participant == null) {
            return;
        }
        if (!StringUtil.isEmpty(participant)) {
            String currentBody = bodyField.getString();
            if (StringUtil.isEmpty(currentBody) || currentBody.equals("\n\n\n\n")) {
                String greeting = LocalizedStrings.getString("EMAIL_GREETING_BEFORE") + participant + LocalizedStrings.getString("EMAIL_GREETING_AFTER");
                setFieldText(bodyField, greeting + "\n" + currentBody);
            }
        }
    }

    /**
     * Accepts only a non-empty Vector: for SmartListContacts element 0 is the address and element
     * 1 the name, for SmartListFiles elements 0 to 2 are path, name and size. Other handler ids
     * are ignored.
     */
    public final void onItemAction(ItemHandler itemHandler, Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof Vector) {
            Vector results = (Vector)object;
            if (results.isEmpty()) {
                return;
            }
            if (itemHandler.getId().equals("SmartListContacts")) {
                addRecipient((String)results.elementAt(0), (String)results.elementAt(1));
            } else if (itemHandler.getId().equals("SmartListFiles")) {
                String path = (String)results.elementAt(0);
                String name = (String)results.elementAt(1);
                Integer size = (Integer)results.elementAt(2);
                addAttachment(new EmailAttachment(path, name, size.intValue()));
            }
        }
    }

    /**
     * Appends with a comma, e.g. "a@x" then "b@y" gives "a@x,b@y", and adds a greeting only for
     * the first To address. CC and BCC, left off the form when empty at open, are inserted on
     * first use: CC after To, BCC after CC if present or else after To.
     */
    public final void addRecipient(String address, String displayName) {
        if (StringUtil.isEmpty(address) || focusedField == null) {
            return;
        }
        recipientNames.put(address, displayName);
        // Returns to this form and queues the focus move before the field is updated.
        Screen.navigator.show(this);
        scheduleFocusCheck();
        String currentValue = focusedField.getString();
        if (focusedField == toField && StringUtil.isEmpty(currentValue)) {
            addGreeting(displayName);
        }
        String newValue;
        if (StringUtil.isEmpty(currentValue)) {
            newValue = address;
        } else {
            newValue = currentValue + "," + address;
        }
        setFieldText(focusedField, newValue);
        boolean hasCc = super.items.contains(ccField);
        if (focusedField == ccField) {
            if (!hasCc) {
                insertItem(super.items.indexOf(toField) + 1, ccField);
            }
        } else if (focusedField == bccField) {
            if (!super.items.contains(bccField)) {
                if (hasCc) {
                    insertItem(super.items.indexOf(ccField) + 1, bccField);
                } else {
                    insertItem(super.items.indexOf(toField) + 1, bccField);
                }
            }
        }
    }
}
