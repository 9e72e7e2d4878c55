/*
 * Starts the application. On first start it shows a progress screen and runs a worker thread. That
 * thread waits for the screen size and reads the semicolon-separated COMPONENTS application
 * property. When total memory is low it lets the user pick a subset. It then builds each component
 * by reflection, adds it to the main menu and tries an automatic login. Login checks the password
 * stored in ConfigStore, loads each component's user stores once and, unless OFFLINEMODE is "1",
 * starts a network login thread. The static instance, the components vector and the lock object
 * are shared across these steps, and the resume and pause calls fan out to every registered
 * component.
 */
package Main;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountRegistrar;
import unnamed.BaseScreen;
import unnamed.Communicator;
import unnamed.ConfigStore;
import unnamed.ContentView;
import unnamed.DateTimeFormat;
import unnamed.DebugScreen;
import unnamed.DelimitedTokenizer;
import unnamed.LabeledItem;
import unnamed.LocalizedStrings;
import unnamed.LoginScreen;
import unnamed.LoginTask;
import unnamed.MainMenu;
import unnamed.NoOpCallbacks;
import unnamed.P2pProtocol;
import unnamed.PanelProvider;
import unnamed.ProgressScreen;
import unnamed.RegistrationForm;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.SelectableItem;
import unnamed.SelectionDialog;
import unnamed.StringUtil;
import unnamed.UpdateInfo;
import unnamed.Util;

public class MORANGE extends MIDlet implements Runnable, ResultListener
{

    /**
     * Set in the constructor; the constructor and several methods reach the running MIDlet through
     * it rather than through this.
     */
    public static MORANGE   		instance;

    public DebugScreen      		logScreen;

    public Communicator     		network;

    public MainMenu  		        mainMenu;

	public String					username;
	public String					password;
	/**
	 * Set by login just before the LoginTask thread starts, to the user being logged in over the
	 * network.
	 */
	public String   			    pendingUser;


    public Display          		display;

    /**
     * False until the first startApp; later startApp calls only refresh the display instead of
     * loading the components again.
     */
    private boolean         		started;

	/**
	 * Set to true by the first loadUserData call; after that loadUserData returns at once and
	 * login skips applyLogin.
	 */
	private boolean         		userDataLoaded = false;

	public Timer					timer;

	/**
	 * Holds ContentView instances in load order; filled by addComponent on the worker thread and
	 * iterated by loadUserData, resumeComponents and pauseComponents.
	 */
	private Vector					components  = null;

	/**
	 * Time in milliseconds of the last alert that fired; starting at 0 lets the first alert pass
	 * the 10-second check.
	 */
	private long					lastAlertTime = 0;
	/**
	 * Monitor the worker thread waits on while the component selection dialog is open;
	 * handleResult notifies it.
	 */
	private Object					lock = new Object();


    public MORANGE()
    {
        // initialize properties
		username = "";
		password  = "";

		this.started = false;

		// Assigned before the Communicator is built, because the Communicator is passed instance
		// rather than this.
		instance = this;

        LocalizedStrings.loadStrings();

        new NoOpCallbacks();

        // initialize display
        display = Display.getDisplay(this);

        // network communicator
        network = new Communicator(instance);

        // p2p communication with other peers
		new P2pProtocol(network);

        components = new Vector();
        
        // main menu
        mainMenu = new MainMenu(this);

        // Debug screen
        logScreen = null;
    }


	/**
	 * Lazily creates one Timer shared by all callers; synchronized so two concurrent first calls
	 * still get the same Timer.
	 */
	public final synchronized Timer getTimer()
    {
        if(timer == null) timer = new Timer();
        return timer;
    }


    public final void startApp()
    {
        // startApp also runs on resume after pauseApp, so the components are loaded only on the
        // first call.
        if(this.started)
		{
            refreshDisplay();
        }
		else
		{
            this.started = true;
            startComponents();
        }
	}


	/**
	 * A name counts as offline when it begins with "!"; for example "!" and "!abc" are offline,
	 * while "" and "abc" are not. applyLogin accepts such users without a password match.
	 */
	public static final boolean isOfflineUser(String username)
	{
		return !StringUtil.isEmpty(username) && username.startsWith("!");
	}


    public final void alert(int duration, boolean checkActive, boolean vibrate, boolean playSound, boolean light)
	{
		// Returns at once when no vibration, sound or light is requested.
		if (!vibrate && !playSound && !light)
		{
			return;
		}

		if (checkActive)
		{
			// With checkActive set and the current screen not shown, the current displayable is
			// set again through refreshDisplay.
			Displayable current = display.getCurrent();
			if (current != null && !current.isShown())
			{
				refreshDisplay();
			}
		}

		// prevent too frequent alerts
		if (System.currentTimeMillis() - lastAlertTime >= 10000)
		{
			if (vibrate)
			{
				display.vibrate(duration);
			}

			if (light)
			{
				display.flashBacklight(duration);
			}

			// Updated only when an alert fires, so a call 4 s after the last alert is dropped
			// without extending the 10-second window.
			lastAlertTime = System.currentTimeMillis();
		}
	}


	/**
	 * Guarded by userDataLoaded, so this pass runs at most once. login checks the same flag and skips
	 * applyLogin afterwards.
	 */
	public final void loadUserData()
    {
		if (userDataLoaded) return;
		userDataLoaded = true;
        for(int i = 0; i < components.size(); ++i )
		{
			ContentView component = (ContentView)components.elementAt(i);
			// username is whatever applyLogin set just before; each component opens stores keyed
			// by that user before loading from them.
			component.openUserStores(username);
			component.loadFromStore();
		}
	}


	public final void resumeComponents()
    {
        // On each resume the version report is sent first, then onLoggedIn runs on every component
        // in load order.
        reportVersion();
        for(int i = 0; i<components.size(); ++i )
		{
			ContentView component = (ContentView)components.elementAt(i);
			component.onLoggedIn();
        }
    }


    public final void pauseComponents()
    {
        for(int i = 0; i < components.size(); ++i )
		{
			ContentView component = (ContentView)components.elementAt(i);
			component.onDisconnected();
		}
    }


    private void reportVersion()
    {
		// report version
		UpdateInfo _updateInfo = new UpdateInfo("ReportMIDletVersion");
		_updateInfo.set("localVersion", Resources.appVersion);
		// Sends the ReportMIDletVersion command, carrying localVersion, to "SERVER" through the
		// shared Communicator.
		instance.network.sendPacket(null, "SERVER", 
									(byte) 0,
									".cmd.", 0,
									_updateInfo);
    }


    public final void showLoginScreen()
    {
		new LoginScreen().show();
    }


    public final void showRegistrationForm(String user, String password, String email)
    {
		RegistrationForm rf = new RegistrationForm(user, password, email);
		rf.show();
    }


    public final void startRegistration(String user, String password, String email)
    {
        // AccountRegistrar runs on a new thread, so this call returns before registration
        // finishes.
        new Thread(new AccountRegistrar(instance, user, password, email)).start();
    }


	public final void loginUnregistered()
	{
		// The unregistered account name is stored under UNREGISTERED_USERNAME, and its password
		// under "PASSWORD_" plus that name.
		String lastUser = ConfigStore.loadValue("UNREGISTERED_USERNAME");
		String lastPass = ConfigStore.loadValue("PASSWORD_" + lastUser);

		if (StringUtil.isEmpty(lastUser) || StringUtil.isEmpty(lastPass))
		{
			// With no saved account, the user is logged in locally as offline user "!" with an
			// empty password and registration starts; otherwise a full login runs.
			username = "!";
			password = "";
			applyLogin(username, password);
			startRegistration("!", "", "");
		}
		else
		{
			login(lastUser, lastPass);
		}
	}


	public final void loginSaved()
	{
		// Credentials already in the fields, such as those set from application properties during
		// loading, take precedence. OFFLINEMODE is reset to "0" so that login also starts the
		// network login.
		if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password))
		{
			ConfigStore.saveValue("OFFLINEMODE", "0");
			login(username, password);
			return;
		}

		// Falls back to DEFAULT_USER and its stored password; when either is missing, the welcome
		// screen is shown and no login runs.
		String defaultUser = ConfigStore.loadValue("DEFAULT_USER");
		String defaultPass = ConfigStore.loadValue("PASSWORD_" + defaultUser);

		if (!StringUtil.isEmpty(defaultUser) && !StringUtil.isEmpty(defaultPass))
		{
			login(defaultUser, defaultPass);
		}
		else
		{
			mainMenu.showWelcome();
		}

	}


	public final void applyLogin(String user, String pass)
	{
		String storedPass = ConfigStore.loadValue("PASSWORD_" + user);
		
		// On success the fields are replaced, the first menu item is selected, the menu is shown
		// and user data is loaded. On a mismatch nothing changes.
		if (isOfflineUser(user) || StringUtil.equalsNonEmpty(storedPass, pass))
		{
			username   = user;
			password   = pass;
			
			mainMenu.selectItem(0);
			mainMenu.setVisible(true);
			loadUserData();
		}
	}


    public final void login(String user, String pass)
    {
		// The local login applies only before the first loadUserData pass. The network login
		// runs whenever OFFLINEMODE is not "1".
		if (!userDataLoaded) applyLogin(user, pass);

		if (!ConfigStore.loadValue("OFFLINEMODE").equals("1"))
		{
			pendingUser = user;
			// The network attempt runs on a LoginTask thread, so login returns before it
			// completes.
			new Thread(new LoginTask(instance, user, pass)).start();
		}
    }


    private ContentView createComponent(String name)
    {
        try
		{
			// loadComponents passes name + ".I", so component "chat" loads class
			// morange.component.chat.I, which must be a PanelProvider that Class.newInstance can
			// build. Any failure is logged, and the method returns null.
			Class c = Class.forName("morange.component." + name);
			PanelProvider provider = (PanelProvider)c.newInstance();
			ContentView panel = provider.getPanel();

			return panel;
		}
		catch (Exception e)
		{
			logScreen.log("[" + name + "] not supported.");
            return null;
        }
    }
	

	private void addComponent(ContentView component)
    {
		// null results of failed creation are ignored, and so are components already in the vector
		// (checked with equals via contains).
		if (component == null)
		{
			return;
		}

		// skip components that are already registered
		if (components.contains(component)) return;

		components.addElement(component);
	}

    private void loadComponents(Vector names)
    {
		// Runs on the worker thread; the ConfigStore store stays open for the whole loading loop.
		ConfigStore.openStore();
		
        for(int i = 0; i < names.size(); ++i)
		{
			String name = (String)names.elementAt(i);
			long start = System.currentTimeMillis();

			ProgressScreen.getInstance().setText(LocalizedStrings.getString("LOADING") + " " + name);

			ContentView component = createComponent(name + ".I");
			addComponent(component);

            mainMenu.addItem(component);

			long end = System.currentTimeMillis();
            // Logs each load time in milliseconds, for example "chat: 120".
            instance.logScreen.log(name + ": " + (end - start));
        }

		// Marks the progress screen done and appends it as the last menu item.
		ProgressScreen.getInstance().done = true;
		ProgressScreen.getInstance().setText(null);

		mainMenu.addItem(ProgressScreen.getInstance());

		ConfigStore.closeStore();

		// Selects that last item, then polls every 100 ms until the menu is idle before showing
		// the menu screen.
		MORANGE.instance.mainMenu.selectItem(MORANGE.instance.mainMenu.items.size() - 1);
		while (!MORANGE.instance.mainMenu.isIdle()) {
			try {Thread.currentThread().sleep(100);} catch(Exception e) {}
		}
		
		MORANGE.instance.mainMenu.showScreenWith(null);

		// auto login using passed user/pass values if we have not saved a login account yet
		String lastUser = ConfigStore.loadValue("LAST_USER");
		// The USERNAME and PASSWORD application properties are used only when LAST_USER was never
		// saved. They are then stored as the default user, last user and password, and put in the
		// fields so that loginSaved uses them.
		if (StringUtil.isEmpty(lastUser))
		{
			String topUser = StringUtil.nullToEmpty(getAppProperty("USERNAME"));
			String topPass = StringUtil.nullToEmpty(getAppProperty("PASSWORD"));
			if (!StringUtil.isEmpty(topUser) && !StringUtil.isEmpty(topPass))
			{
				username = topUser;
				password = topPass;

				ConfigStore.saveValue("DEFAULT_USER", topUser);
				ConfigStore.saveValue("LAST_USER", topUser);
				ConfigStore.saveValue("PASSWORD_" + topUser, topPass);
			}
		}
		loginSaved();
    }

	/**
	 * The vector's contents are ignored; the call only wakes the thread waiting on lock.
	 */
	public final void handleResult(Vector v)
	{
		synchronized(lock)
		{
			lock.notifyAll();
		}
	}

	public final void onFinished()
	{
	}

	public final boolean hasEnoughMemory()
	{
		boolean isMemoryFine = false;
		long maxBytesAvailable = 0;
		
		// totalMemory is the heap size in bytes. It is compared with 819200 bytes (800 × 1024): a
		// 1 MB heap passes, and 512 KB does not.
		maxBytesAvailable = Runtime.getRuntime().totalMemory();
		
		if(maxBytesAvailable >= 819200)
		{
			// with at least 800K of total memory, assume all components can be loaded
			isMemoryFine = true;
		}
		
		return isMemoryFine;
	}


    public final void run()
    {
        // Polls every 100 ms until BaseScreen.screenHeight is nonzero, so nothing below runs
        // before it is known.
        while (BaseScreen.screenHeight == 0)
        {
            try
            {
                Thread.currentThread().sleep(100);
            }
            catch (Exception ex)
            {
            }
        }

		instance.mainMenu.onEnter();

		if (logScreen == null)
		{
			logScreen = new DebugScreen();
		}

        MORANGE.instance.logScreen.log("Started at " + DateTimeFormat.formatDateTimeNoDay(System.currentTimeMillis()));
        MORANGE.instance.logScreen.log("Version: " + Resources.appVersion);

		Vector names = new Vector();

		// COMPONENTS is semicolon-separated; for example "chat;rss" yields the names chat and rss.
		DelimitedTokenizer tokens = new DelimitedTokenizer(getAppProperty("COMPONENTS"), ";");
		while(tokens.hasMoreElements()) names.addElement(tokens.nextToken());

		// with little memory, let the user choose which components to load
		if (!hasEnoughMemory())
		{
			// use the previously selected components, if any
			String savedNames = ConfigStore.loadValue("SELECTED_COMPONENTS");
			Vector startupItems = new Vector();
			if (!StringUtil.isEmpty(savedNames))
			{
				DelimitedTokenizer tok = new DelimitedTokenizer(savedNames, ";");
				while (tok.hasMoreElements())
				{
					startupItems.addElement(tok.nextToken());
				}
			}
			else
			{
				// default selection
				startupItems.addElement("email");
				startupItems.addElement("rss");
				startupItems.addElement("contact");
				startupItems.addElement("chat");
			}

			Vector items = new Vector();

			for(int i = 0; i < names.size(); ++i)
			{
				String name = (String)names.elementAt(i);
				SelectableItem item = new LabeledItem(name);
				items.addElement(item);

				// Items start selected when their name is in startupItems; saved names missing
				// from COMPONENTS have no effect.
				if (Util.indexOf(startupItems, name) >= 0)
				{
					item.selected = true;
				}
			}

			SelectionDialog componentDialog = new SelectionDialog(instance, LocalizedStrings.getString("SELECT_COMPONENTS"), 2, items, true, true);
			componentDialog.showScreen();

			synchronized(lock)
			{
				try
				{
					// Blocks the worker thread until handleResult notifies lock after the dialog
					// closes.
					lock.wait();
				}
				catch (Exception e)
				{
				}
			}

			// The dialog's selection replaces the full component list for this run.
			names.removeAllElements();

			StringBuffer componentNames = new StringBuffer();

			Vector selectedItems = componentDialog.selected;
			for (int i = 0; i < selectedItems.size(); ++i)
			{
				LabeledItem item = (LabeledItem)selectedItems.elementAt(i);
				names.addElement(item.name);
				componentNames.append(item.name).append(';');
			}
			if (componentNames.length() > 0)
			{
				// Drops the trailing separator, turning "chat;rss;" into "chat;rss"; an empty
				// selection saves "".
				componentNames.deleteCharAt(componentNames.length() - 1);
			}
			ConfigStore.saveValue("SELECTED_COMPONENTS", componentNames.toString());
		}

        loadComponents(names);
    }

    public final void startComponents()
    {
		// The progress screen is reset and shown before the loading thread starts.
		ProgressScreen.getInstance().done = false;
		ProgressScreen.getInstance().showScreen();

        new Thread(this).start();
    }

    public final void pauseApp()
    {
        // Clears the current displayable; the next startApp sees started set and only refreshes
        // the display.
        display.setCurrent(null);
		notifyPaused();
	}


	public final void refreshDisplay()
    {
        // Setting the current displayable to itself asks the device to show it again.
        display.setCurrent(display.getCurrent());
    }


    public final void destroyApp(boolean unconditional)
    {
        // stop the network communicator
		if(network != null) network.stop(false);

        // notify Application Management System that application is ready for destruction
		notifyDestroyed();
	}
}
