/*
 * Collects an email account's server type, address, server, username and password and submits it
 * for verification. setAccount loads an existing account, or none, and shows the form. On OK,
 * validateAndSubmit copies the fields into pendingAccount, closes the form and starts run on a new
 * thread. run sends the account through EmailAccounts, blocks on pendingAccount's monitor, shows
 * the resulting status, and reopens the form unless the status byte is 0. While editing,
 * itemStateChanged derives server and username from the address until the user edits them.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class AddAccountForm extends Screen implements CommandListener, ItemStateListener, Runnable {
    private ChoiceGroup serverTypeChoice;
    private TextField emailField;
    private TextField serverField;
    private TextField usernameField;
    private TextField passwordField;
    
    /**
     * Once true, itemStateChanged stops overwriting that field from the address. setAccount clears
     * both flags and then sets each one whose stored value is non-empty.
     */
    private boolean serverEdited;
    private boolean usernameEdited;
    
    /**
     * A null account hides the server type, server and username fields, and makes itemStateChanged
     * ignore all changes.
     */
    private EmailAccount account;
    /**
     * Created on the first valid submission with id -1 and reused for later ones; run also waits
     * on its monitor.
     */
    private EmailAccount pendingAccount;
    
    public static final synchronized AddAccountForm create() {
        return new AddAccountForm();
    }
    
    public AddAccountForm() {
        super(LocalizedStrings.getString("ADD_ACCOUNT"));
        
        addCommand(okCommand);
        addCommand(cancelCommand);

        serverTypeChoice = new ChoiceGroup(LocalizedStrings.getString("SERVER_TYPE"), Choice.POPUP, EmailAccount.serverTypeLabels, null);
        
        emailField = new TextField(LocalizedStrings.getString("EMAIL_ADDRESS"), null, 100, TextField.EMAILADDR | TextField.SENSITIVE);
        serverField = new TextField(LocalizedStrings.getString("SERVER_ADDRESS"), null, 100, TextField.SENSITIVE);
        usernameField = new TextField(LocalizedStrings.getString("USERNAME"), null, 100, TextField.SENSITIVE);
        passwordField = new TextField(LocalizedStrings.getString("PASSWORD"), null, 50, TextField.PASSWORD);
    }
    
    /**
     * The field order is server type, address, server, username, password, and the three extra
     * fields are added only when account is non-null.
     */
    public final void show() {
        if (account != null) {
        	addItem(serverTypeChoice);
        }
        
        addItem(emailField);
        
        if (account != null) {
        	addItem(serverField);
        }
        
        if (account != null) {
        	addItem(usernameField);
        }
        
        addItem(passwordField);
        super.show();
    }
    
    /**
     * Both edit flags are reset before loading, so a previous account's state does not carry over.
     * For example, a stored server with an empty username leaves only the username still derived
     * from the address.
     */
    public final void setAccount(EmailAccount account) {
    	serverEdited = false;
    	usernameEdited = false;
        this.account = account;
        
        if (account != null) {
        	// text fields: 0 email, 1 server, 2 username, 3 password
        	serverTypeChoice.setSelectedIndex(account.getByte((byte) 0), true);
            setFieldText(emailField, account.getString((byte) 0));
            setFieldText(serverField, account.getString((byte) 1));
            setFieldText(usernameField, account.getString((byte) 2));
            setFieldText(passwordField, account.getString((byte) 3));
            if (!StringUtil.isEmpty(account.getString((byte) 1))) {
            	serverEdited = true;
            }
            if (!StringUtil.isEmpty(account.getString((byte) 2))) {
            	usernameEdited = true;
            }
        }
        
        show();
    }
    
    /**
     * Status byte 1 is set to 3 before sending, and run later reads that same byte as the result.
     * The account is filed in pendingRequests under a fresh id before request code 6 goes out with
     * a one-element vector.
     */
    private String submitAccount(EmailAccount account) {
        account.setByte((byte) 1, (byte) 3);
        
        Vector vector = new Vector();
    	vector.addElement(account);

		String requestId = Util.nextId();
		EmailAccounts.getInstance().pendingRequests.put(requestId, account);
		EmailAccounts.getInstance().sendRequest((byte) 6, vector, requestId, 2);
		
		return requestId;
    }
    
	public final void run() {
		final EmailAccounts screen = EmailAccounts.getInstance();
		
		if (this.account != null) {
			screen.onItemUpdated(this.account, true);
		}
		
		// Calling wait requires holding pendingAccount's monitor. Since notify also requires that
		// monitor, no notification can arrive between submitAccount and wait.
		synchronized (pendingAccount) {
			screen.showWaiting(LocalizedStrings.getString("WAITING_FOR_VERIFICATION"), null, pendingAccount);
			submitAccount(pendingAccount);
			
	        try {
	        	// There is no timeout: the thread stays here until it is notified or interrupted,
	        	// and an interrupt is treated like a notification.
	        	pendingAccount.wait();
	        } catch (final Exception e) {
	        	
	        }
			
	        // When the screen has progressCancelled set, the thread ends without showing a result or
	        // reopening the form.
	        if (screen.progressCancelled) {
	        	return;
	        }
	        
	        final byte status = pendingAccount.getByte((byte) 1);
	        
	        screen.clearProgress();
	        screen.showDialog(LocalizedStrings.getString("INFORMATION"), pendingAccount.getStatusName(), 1, pendingAccount);
	        
	        // Polls every 100 ms until screen.current becomes null, and only then decides whether
	        // to reopen the form.
	        while (screen.current != null) {
	        	try {
	        		Thread.sleep(100L);
	        	} catch (final Exception e) {
	        		
	        	}
	        }
	        
	    	// Any non-zero status reloads the form from pendingAccount, so the user can correct
	    	// what they typed.
	    	switch (status) {
	    	case 0:
	    		// accepted, the form stays closed
	    		break;
	    		
	    	default:
	    		// return to form
	    		setAccount(pendingAccount);
	    	}
		}
	}
    
    /**
     * Only the address and password are required; server and username may be empty. The address is
     * checked first, so when both are empty the alert asks only for the address.
     */
    private void validateAndSubmit() {
    	final byte serverType = (byte)this.serverTypeChoice.getSelectedIndex();
    	final String email = this.emailField.getString();
    	final String server = this.serverField.getString();
    	final String username = this.usernameField.getString();
    	final String password = this.passwordField.getString();
    	String failed = null;
    	
    	if (StringUtil.isEmpty(email)) {
    		failed = LocalizedStrings.getString("PLEASE_INPUT_EMAIL_ADDRESS");
    	} else if (StringUtil.isEmpty(password)) {
    		failed = LocalizedStrings.getString("PLEASE_INPUT_PASSWORD");
    	}
    	
    	if (failed != null) {
    		MORANGE.instance.display.setCurrent(new InfoAlert(MORANGE.instance, failed, Screen.navigator));
    	} else {
    		if (this.pendingAccount == null) {
    			this.pendingAccount = new EmailAccount(-1);
    		}

    		this.pendingAccount.setByte((byte) 0, serverType);
    		this.pendingAccount.setString((byte) 0, email);
    		this.pendingAccount.setString((byte) 1, server);
    		this.pendingAccount.setString((byte) 2, username);
    		this.pendingAccount.setString((byte) 3, password);

    		back();
    		
    		new Thread(this).start();
    	}
    }
    
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == okCommand) {
            validateAndSubmit();
        } else if (cmd == cancelCommand) {
            back();
        }
    }
    
    public final void itemStateChanged(Item item) {
    	if (this.account == null) {
    		// server and username fields are only shown for an existing account
    		return;
    	} else if (item == this.emailField) {
    		if (this.serverEdited && this.usernameEdited) {
        		return;
        	}

        	final String value = this.emailField.getString();
        	final int index = value.indexOf('@');
        	
        	if (!this.serverEdited) {
        		if (index >= 0) {
        			setFieldText(this.serverField, value.substring(index + 1));
        		} else {
        			setFieldText(this.serverField, "");
        		}
        	}
        	
        	if (!this.usernameEdited) {
        		if (index > 0) {
        			setFieldText(this.usernameField, value.substring(0, index));
        		} else {
        			setFieldText(this.usernameField, "");
        		}
        	}
    	} else if (item == this.serverField) {
    		this.serverEdited = true;
    	} else if (item == this.usernameField) {
    		this.usernameEdited = true;
    	}
    }
}
