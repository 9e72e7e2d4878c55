package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Form for creating or editing a contact's name, email and three phone numbers.
 */
public final class ContactEditForm extends Screen implements CommandListener {

    /** Creates a ContactEditForm instance by delegating to the constructor; provides a static factory-like
     * entry point. Thread-safe marker: synchronized. */
    public static final synchronized ContactEditForm create() {
        return new ContactEditForm();
    }

    /**
     * Shows the edit form for a contact; it adds and populates the fields, sets the title and flags, and displays
     * the form.
     */
    public final void load(ContactEntry contact) {
        // String indices 3, 2, 4, 6 and 5 must match the ones saveContact writes.
        this.addItem(this.nameField);
        this.addItem(this.emailField);
        this.addItem(this.mobileField);
        this.addItem(this.officeField);
        this.addItem(this.homeField);
        this.setTitle(contact == null ? LocalizedStrings.getString("NEW_CONTACT") : LocalizedStrings.getString("EDIT_CONTACT"));
        this.contact = contact;
        // Fixed at load time, so a later save still knows the contact was new after saveContact
        // creates it.
        this.isNew = contact == null;
        String name = null;
        String email = null;
        String mobile = null;
        String office = null;
        String home = null;
        if (contact != null) {
            name = contact.getString(((byte)3));
            email = contact.getString(((byte)2));
            mobile = contact.getString(((byte)4));
            office = contact.getString(((byte)6));
            home = contact.getString(((byte)5));
        }
        Screen.setFieldText(nameField, name);
        Screen.setFieldText(emailField, email);
        Screen.setFieldText(mobileField, mobile);
        Screen.setFieldText(officeField, office);
        Screen.setFieldText(homeField, home);
        this.show();
    }

    /** Persists the contact data from the form into the datastore, creating a new record if needed and updating UI lists. */
    private void saveContact() {
        try {
            if (this.contact == null) {
                // A new contact is built with -1 as its argument.
                this.contact = new ContactEntry(-1);
            }
            ContactEntry c = this.contact;
            c.setString(((byte)3), this.nameField.getString());

            c.setString(((byte)2), this.emailField.getString());

            c.setString(((byte)4), this.mobileField.getString());

            c.setString(((byte)6), this.officeField.getString());
            c.setString(((byte)5), this.homeField.getString());
            if (this.isNew) {
                // Only new contacts are added to the list; both new and edited ones go into the
                // batch and sync.
                ContactsScreen.getInstance().addItem(c);
            }
            ContactsScreen.getInstance().saveRecord(c, true);
            ContactsScreen.getInstance().syncAdd(c);
        } catch (Exception ex) {
            // Failures are logged and an alert is shown; the exception goes no further.
            MORANGE.instance.logScreen.log("SaveContact: " + ex);
            Display.getDisplay(MORANGE.instance).setCurrent(new ErrorAlert(LocalizedStrings.getString("COULD_NOT_SAVE_CONTACT")));
        }
    }

    /**
     * Handles the save command by saving the contact and going back, and the back command by going back.
     */
    public final void commandAction(Command cmd, Displayable display) {
        // back() runs after saving even when the save failed.
        if (cmd == this.saveCommand) {
            this.saveContact();
            // The contact screen is refreshed only when it is the screen this form returns to
            // (show keeps the canvas's screen as previous).
            if (this.previous == ContactScreen.getInstance()) {
                ContactScreen.getInstance().refresh();
            }
            this.back();
        } else {
            if (cmd == this.backCommand3) {
                this.back();
                return;
            }
        }
    }

    public ContactEditForm() {
        super(null);
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand3);
        // Each field holds at most 100 characters.
        this.nameField = new TextField(LocalizedStrings.getString("NAME"), null, 100, TextField.NON_PREDICTIVE);
        this.emailField = new TextField(LocalizedStrings.getString("EMAIL"), null, 100, TextField.NON_PREDICTIVE | TextField.EMAILADDR);
        this.mobileField = new TextField(LocalizedStrings.getString("MOBILE"), null, 100, TextField.NON_PREDICTIVE | TextField.PHONENUMBER);
        this.officeField = new TextField(LocalizedStrings.getString("OFFICE_TEL"), null, 100, TextField.NON_PREDICTIVE | TextField.PHONENUMBER);
        this.homeField = new TextField(LocalizedStrings.getString("HOME_TEL"), null, 100, TextField.NON_PREDICTIVE | TextField.PHONENUMBER);
    }

    private Command backCommand3 = new Command(LocalizedStrings.getString("BACK"), Command.BACK, 4);
    private Command saveCommand = new Command(LocalizedStrings.getString("SAVE"), Command.SCREEN, 2);
    private ContactEntry contact;
    private boolean isNew;
    private TextField nameField;
    private TextField emailField;
    private TextField mobileField;
    private TextField officeField;
    private TextField homeField;
}
