/*
 * Home screen that shows a carousel of loaded ContentView items, one at a time. The current item's
 * avatar and title appear in the middle, its rows of text below, and one indicator square per item
 * along the bottom edge. Left and right keys, or a tap on a square, call selectItem. selectItem
 * hands the shared MenuItem rows to the new view and starts a slide animation, which run() steps
 * through callSerially until slideOffset reaches 0. A background thread flashes the colours of
 * items that need attention, and a 500 ms timer task updates the clock and refreshes the rows
 * while the current item loads. Commands and dialog buttons all end in commandAction and
 * handleButton.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends BaseScreen implements CommandListener, Runnable, CommandHandler {
    private MORANGE midlet;
    private Command openCommand;
    private Command dividerCommand;
    private Command goOfflineCommand;
    private Command goOnlineCommand;
    private Command settingsCommand;
    private Command aboutCommand;
    private Command helpCommand;
    private Command exitCommand;
    /**
     * The three welcome-wizard buttons; handleButton tells them apart by identity under kind 0.
     */
    private IconCommand loginButton;
    private IconCommand registerNowButton;
    private IconCommand registerLaterButton;
    /**
     * Loaded ContentViews in carousel order, with no duplicates; selectedIndex points into this
     * vector.
     */
    public Vector items;
    private int selectedIndex;
    public boolean visible;
    /**
     * Set the first time the screen becomes visible, so the tips dialog is offered at most once
     * per instance.
     */
    private boolean tipsShown;
    /**
     * Walkers that supply the flashing colours; the attention thread advances them, and
     * drawContent reads the results through activeColor and busyColor.
     */
    private SequenceWalker greyColor;
    private SequenceWalker highlightColor;
    private String clockText;
    /**
     * Written by the attention thread and read in drawContent: activeColor for unselected squares
     * and the focused row, busyColor for the selected square.
     */
    public int activeColor;
    public int busyColor;
    /**
     * Horizontal distance between the current avatar and its neighbour during a slide; the first
     * addItem sets it to the screen width.
     */
    private int slideGap;
    /**
     * Displacement of the current avatar: plus or minus the screen width when a slide starts,
     * stepped to 0 by run(); 0 means idle.
     */
    private int slideOffset;
    private int carouselX;
    /**
     * Side of each indicator square, 4% of the screen width, so 9 pixels on a 240-pixel screen.
     */
    private int itemSize;
    private int itemGap;
    /**
     * -1 means the header (avatar and title) has focus; otherwise this is an index into rows.
     */
    private int focusedRow;
    /**
     * Four MenuItem rows reused for every item; selectItem hands them to whichever view is
     * current.
     */
    private Vector rows;
    public int textX;
    /**
     * Recomputed on every paint; onTap hit-tests against the value from the last paint.
     */
    public int titleY;
    /**
     * Starts at 64 and grows to the tallest avatar added, so the title and rows sit below every
     * avatar.
     */
    private int headerHeight;
    private int spacing2;
    /**
     * -1 when no slide step is running; run() uses it to measure elapsed time between steps.
     */
    public long lastTickTime;

    // one step of the slide animation between items
    public final void run() {
        // After a reset there is no elapsed time yet, so the first step moves by the one-pixel
        // minimum.
        if (this.lastTickTime == -1L)
            this.lastTickTime = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        // The slide speed is one screen width per 300 ms. For example, on a 240-pixel screen, 20
        // ms since the last step gives 20 * 240 / 300 = 16 pixels. A result of 0 is raised to 1 so
        // the slide always finishes.
        int weight = (int) (now - this.lastTickTime) * BaseScreen.screenWidth / 300;
        if (this.slideOffset > 0) {
            int j = weight;
            if (weight <= 0)
                j = 1;
            this.slideOffset -= j;
            // Clamp so the step never overshoots past the resting position.
            if (this.slideOffset < 0)
                this.slideOffset = 0;
            this.lastTickTime = System.currentTimeMillis();
            this.repaint();
            // Queue the next step on the UI thread; the chain continues until the offset reaches
            // 0.
            MORANGE.instance.display.callSerially(this);
        } else if (this.slideOffset < 0) {
            int k = weight;
            if (weight <= 0)
                k = 1;
            this.slideOffset += k;
            if (this.slideOffset > 0)
                this.slideOffset = 0;
            this.lastTickTime = System.currentTimeMillis();
            this.repaint();
            MORANGE.instance.display.callSerially(this);
        } else {
            // Idle: reset timing so the next slide starts from a fresh timestamp.
            this.lastTickTime = -1L;
        }
    }

    public MainMenu(MORANGE midlet) {
        this.slideGap = 0;
        this.slideOffset = 0;
        this.carouselX = 0;
        this.itemSize = 0;
        this.itemGap = 1;
        this.textX = 15;
        this.titleY = 0;
        this.headerHeight = 64;
        this.spacing2 = 5;
        this.lastTickTime = -1L;
        this.midlet = midlet;
        this.openCommand = new Command(LocalizedStrings.getString("OPEN"),
                Command.SCREEN, 0);
        this.aboutCommand = new Command(LocalizedStrings.getString("ABOUT"),
                Command.SCREEN, 0);
        this.dividerCommand = new Command("-",
                Command.SCREEN, 1);
        this.goOfflineCommand = new Command(LocalizedStrings.getString("GO_OFFLINE"),
                Command.SCREEN, 3);
        this.goOnlineCommand = new Command(LocalizedStrings.getString("GO_ONLINE"),
                Command.SCREEN, 3);
        this.settingsCommand = new Command(LocalizedStrings.getString("SETTINGS"),
                Command.SCREEN, 5);
        this.helpCommand = new Command(LocalizedStrings.getString("HELP"),
                Command.SCREEN, 7);
        this.exitCommand = new Command(LocalizedStrings.getString("EXIT"),
                Command.SCREEN, 8);
        // Only Open and Exit are added here; updateCommands adds and removes the others when the
        // screen is entered or an item is selected.
        this.addCommand(this.openCommand);
        this.addCommand(this.exitCommand);
        this.loginButton = new IconCommand(0, LocalizedStrings.getString("LOGIN"),
                1, 1, null);
        this.registerNowButton = new IconCommand(0, LocalizedStrings.getString("REGISTER_NOW"),
                1, 2, null);
        this.registerLaterButton = new IconCommand(0, LocalizedStrings.getString("REGISTER_LATER"),
                1, 3, null);
        this.setCommandListener(this);
        // Registers this screen with the network dispatcher as the handler for OnUpdateMIDlet.
        midlet.network.dispatcher.registerCommandHandler("OnUpdateMIDlet", this);
        this.items = new Vector();
        this.selectedIndex = 0;
        this.focusedRow = -1;
        this.rows = new Vector();
        // Exactly four rows exist, so a view can show at most four lines below its title.
        for (int i = 0; i < 4; i++)
            this.rows.addElement(new MenuItem());
        this.visible = false;
        this.tipsShown = false;
        this.greyColor = new SequenceWalker(13421772, 0);
        this.highlightColor = new SequenceWalker(16764108, 0);
        this.clockText = DateTimeFormat.formatTime(System.currentTimeMillis());
        Thread thread;
        (thread = new Thread() {
            private final MainMenu menu = MainMenu.this;

            private boolean anyNeedsAttention() {
                for (int j = 0; j < this.menu.items.size(); j++) {
                    if (((ContentView)this.menu.items.elementAt(j)).needsAttention())
                        return true;
                }
                return false;
            }

            public final void run() {
                while (true) {
                    try {
                        Thread.sleep(200L);
                    } catch (Exception exception0) {}
                    while (anyNeedsAttention()) {
                        // Each pass takes one value from each walker and discards the next, so
                        // both colours move two steps per 50 ms frame.
                        this.menu.activeColor = getGreyColor(this.menu).next();
                        getGreyColor(this.menu).next();
                        this.menu.busyColor = getHighlightColor(this.menu).next();
                        getHighlightColor(this.menu).next();
                        this.menu.repaint();
                        try {
                            Thread.sleep(50L);
                        } catch (Exception exception1) {}
                    }
                }
            }
        }).start();
        TimerTask timerTask = new TimerTask() {
            // Starts true, so the first tick after the screen is shown refreshes the rows once
            // even if nothing is loading.
            private boolean wasLoading = true;
            private long lastMinute;
            private final MainMenu menu = MainMenu.this;

            public final void run() {
                long now = System.currentTimeMillis();
                // lastMinute starts at 0, so the first tick always sets the clock; after that the
                // text changes only when the minute does.
                if (!DateTimeFormat.sameMinute(this.lastMinute, now)) {
                    this.lastMinute = now;
                    setClockText(this.menu, DateTimeFormat.formatTime(now));
                }
                if (this.menu.isShown()) {
                    // While the current item loads, its rows are refreshed every tick; one more
                    // refresh follows when loading ends, to pick up the final rows.
                    if (this.menu.currentItem() != null && this.menu.currentItem().isLoading()) {
                        this.menu.updateFocus(false, false);
                        this.wasLoading = true;
                    } else if (this.wasLoading) {
                        this.menu.updateFocus(false, false);
                        this.wasLoading = false;
                    }
                    this.menu.repaint();
                }
            }
        };
        // Runs immediately and then every 500 ms.
        MORANGE.instance.getTimer().schedule(timerTask, 0L, 500L);

    }

    /**
     * Adding a command that is already present, or removing one that is absent, has no effect in
     * MIDP, so this can safely run on every enter, pause, update and selection.
     */
    private void updateCommands() {
        // The ProgressScreen item gets About in place of Open.
        if (currentItem() == ProgressScreen.getInstance()) {
            this.removeCommand(this.openCommand);
            this.addCommand(this.aboutCommand);
        } else {
            this.addCommand(this.openCommand);
            this.removeCommand(this.aboutCommand);
        }
        this.addCommand(this.dividerCommand);
        this.addCommand(this.settingsCommand);
        this.addCommand(this.helpCommand);
        // Network state 1 offers Go Offline, 0 offers Go Online, 2 offers neither; any other state
        // leaves both as they were.
        switch (MORANGE.instance.network.state) {
            case 1:
                this.removeCommand(this.goOnlineCommand);
                this.addCommand(this.goOfflineCommand);
                break;
            case 0:
                this.removeCommand(this.goOfflineCommand);
                this.addCommand(this.goOnlineCommand);
                break;
            case 2:
                this.removeCommand(this.goOfflineCommand);
                this.removeCommand(this.goOnlineCommand);
                break;
        }
    }

    /**
     * Entering, pausing and updating all refresh the commands and send focus back to the header.
     */
    public final void onEnter() {
        this.updateCommands();
        this.updateFocus(false, true);
    }

    public final void onPause() {
        this.updateCommands();
        this.updateFocus(false, true);
    }

    public final void onUpdate() {
        this.updateCommands();
        this.updateFocus(false, true);
    }

    /**
     * The server offers a newer version: asks whether to get it; Yes comes back through
     * handleButton with the UpdateInfo as its data.
     */
    public final void onCommand(UpdateInfo updateInfo) {
        this.showDialog(LocalizedStrings.getString("CONFIRM"), updateInfo.get("url"), 12, updateInfo);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (visible && !this.tipsShown) {
            this.tipsShown = true;
            // The tips dialog is skipped once DO_NOT_SHOW_TIPS has been stored as "1".
            if (!"1".equals(ConfigStore.loadValue("DO_NOT_SHOW_TIPS"))) {
                this.clearProgress();
                this.showDialog(LocalizedStrings.getString("TIPS"), LocalizedStrings.getString("TIPS_CONTENT"),
                        17);
            }
        }
        this.repaint();
    }

    /**
     * force makes the rows fill even while the screen is not yet shown.
     */
    public final void load() {
        this.updateFocus(true, true);
    }

    /**
     * The offline flag is saved before logging in again with the saved credentials.
     */
    public final void goOnline() {
        ConfigStore.saveValue("OFFLINEMODE", "0");
        this.midlet.loginSaved();
    }

    /**
     * The flag is saved first; logout is sent only in state 1, and the network is stopped in every
     * state.
     */
    public final void goOffline() {
        ConfigStore.saveValue("OFFLINEMODE", "1");
        if (this.midlet.network.state == 1)
            this.midlet.network.logout();
        this.midlet.network.stop(false);
    }

    public final void showHelp() {
        HelpScreen.getInstance().loadHelpText("/help.txt");
    }

    /**
     * With the header focused, the current item's screen opens; otherwise the focused row is
     * activated.
     */
    private void activateFocused() {
        if (this.focusedRow == -1) {
            ContentView contentView;
            if ((contentView = this.currentItem()) != null)
                contentView.showScreen();
            return;
        }
        MenuItem menuItem;
        (menuItem = this.currentRow()).activate();
    }

    private void handleButton(final IconCommand iconCommand) {
        // The dialog is closed first, so any screen opened below replaces it instead of appearing
        // under it.
        this.closeDialog();
        switch (iconCommand.kind) {
            // Kind 5 only stores the tips opt-out.
            case 5:
                ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
                return;
            case 0:
                if (iconCommand == this.loginButton) {
                    MORANGE.instance.showLoginScreen();
                    return;
                }

                if (iconCommand == this.registerNowButton) {
                    // Registering now goes offline first, then opens the registration form with
                    // empty fields.
                    this.goOffline();
                    MORANGE.instance.showRegistrationForm("", "", "");
                    return;
                }

                if (iconCommand == this.registerLaterButton) {
                    MORANGE.instance.loginUnregistered();
                    return;
                }
                break;
            // Kinds 1 and 2 are handled alike; the dialog's attached data decides the action: the
            // exit command or an UpdateInfo.
            case 1:
            case 2:
                Object object;
                if ((object = iconCommand.data) == this.exitCommand) {
                    this.midlet.destroyApp(true);
                    return;
                }

                if (!(object instanceof UpdateInfo))
                    return;
                UpdateInfo updateInfo;
                // Only an UpdateInfo named OnUpdateMIDlet with a non-empty url is acted on;
                // anything else is ignored.
                if (StringUtil.compareIgnoreCase((updateInfo = (UpdateInfo) object).name, "OnUpdateMIDlet") == 0) {
                    String url;
                    if (!StringUtil.isEmpty(url = updateInfo.get("url"))) {
                        try {
                            // The url is handed to the platform and the app then exits; if either
                            // call throws, an error dialog is shown and the exception logged
                            // instead.
                            this.midlet.platformRequest(url);
                            this.midlet.destroyApp(true);
                        } catch (Exception exception) {
                            this.showDialog(LocalizedStrings.getString("ERROR"), LocalizedStrings.getString("AUTO_UPDATE_NOT_SUPPORTED"), 1);
                            this.midlet.logScreen.log("UpdateMIDlet: " + exception);
                        }
                    }

                }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            // Exit is confirmed first; exitCommand travels as the dialog's data, and handleButton
            // compares against it.
            this.showDialog(LocalizedStrings.getString("CONFIRM"), LocalizedStrings.getString("CONFIRM_EXIT"), 12, this.exitCommand);
            return;
        }

        if (command == this.helpCommand) {
            this.showHelp();
            return;
        }

        if (command == this.goOfflineCommand) {
            this.goOffline();
            return;
        }

        if (command == this.goOnlineCommand) {
            this.goOnline();
            return;
        }

        if (command == this.openCommand) {
            this.activateFocused();
            return;
        }

        if (command == this.aboutCommand) {
            ProgressScreen.getInstance().showScreen();
            return;
        }

        if (command == this.settingsCommand) {
            SettingsForm.create().show();
            return;
        }

        // Any other IconCommand is a dialog or wizard button.
        if (command instanceof IconCommand)
            this.handleButton((IconCommand) command);
    }

    public final void addItem(ContentView contentView) {
        // Null, not-yet-loaded and duplicate views are ignored, so each item appears once.
        if (contentView == null || !contentView.isLoaded())
            return;
        if (this.items.contains(contentView))
            return;
        this.items.addElement(contentView);
        // The gap is set only once, but the square size is recomputed on every add.
        if (this.slideGap == 0)
            this.slideGap = BaseScreen.screenWidth;
        this.itemSize = BaseScreen.screenWidth * 4 / 100;
        int height;
        if ((height = contentView.getAvatar().getHeight()) > this.headerHeight)
            this.headerHeight = height;
        this.repaint();
    }

    public final ContentView currentItem() {
        // Null when the index is out of range, which includes an empty carousel.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size())
            return (ContentView) this.items.elementAt(this.selectedIndex);
        return null;
    }

    private MenuItem currentRow() {
        if (this.focusedRow >= 0 && this.rows != null && this.focusedRow < this.rows.size())
            return (MenuItem) this.rows.elementAt(this.focusedRow);
        return null;
    }

    public final boolean handleKey(int key) {
        // Returns whether the key was consumed; nothing is consumed while hidden or when there is
        // no current item.
        if (!this.visible)
            return false;
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            if (key != Canvas.RIGHT && key != Canvas.LEFT) {
                if (key != Canvas.DOWN && key != Canvas.UP)
                    return false;
                // If the first row is empty, no row can take focus, so vertical keys are left to
                // others.
                if (((MenuItem) this.rows.elementAt(0)).hasNoText())
                    return false;
                if (key == Canvas.DOWN)
                    ++this.focusedRow;
                else if (key == Canvas.UP)
                    --this.focusedRow;
                // Focus stays within -1 to rows.size() - 1. For example, with rows 0 and 1 filled,
                // DOWN from row 1 gives 2, and the loop below steps back to 1.
                if (this.focusedRow < -1)
                    this.focusedRow = -1;
                if (this.focusedRow >= this.rows.size())
                    this.focusedRow = this.rows.size() - 1;
                // skip back over empty rows
                for (; this.focusedRow >= 0 && this.currentRow().hasNoText(); --this.focusedRow)
                    ;
                this.repaint();
                return true;
            }

            // Horizontal keys move one item; selectItem wraps past either end.
            int n = this.selectedIndex;
            if (key == Canvas.RIGHT) {
                n = this.selectedIndex + 1;
            } else if (key == Canvas.LEFT) {
                n = this.selectedIndex - 1;
            }

            this.selectItem(n);
            return true;
        }

        return false;
    }

    /**
     * Synchronized because the timer thread and UI events both call it. force skips the isShown()
     * check, and focusHeader sends focus back to the header.
     */
    public final synchronized void updateFocus(boolean force, boolean focusHeader) {
        if (!force && !this.isShown())
            return;
        ContentView currentItem;
        if ((currentItem = this.currentItem()) == null)
            return;
        // fillRows refreshes the current view's rows; a focus index that no longer fits them falls
        // back to the header.
        currentItem.fillRows();
        if (focusHeader || this.focusedRow >= this.rows.size())
            this.focusedRow = -1;
    }

    public final void onSizeChanged() {
        this.selectItem(this.selectedIndex);
    }

    public final void selectItem(int n) {
        int direction = 0;
        ContentView contentView;
        // The old view is detached from the shared rows before they are handed to the new one.
        if ((contentView = this.currentItem()) != null)
            this.currentItem().setItems((Vector) null);
        // Out-of-range indexes wrap and fix the slide direction. For example, with 5 items, -1
        // becomes 4 sliding from the left, and 5 becomes 0 sliding from the right.
        if (n < 0) {
            n = this.items.size() - 1;
            direction = -1;
        } else if (n >= this.items.size()) {
            n = 0;
            direction = 1;
        } else {
            // Inside the range, the sign of the index change decides the direction.
            direction = n - this.selectedIndex;
        }

        this.selectedIndex = n;
        ContentView newView = this.currentItem();
        this.updateCommands();
        newView.setItems(this.rows);
        this.updateFocus(true, true);
        // A positive direction starts the new avatar one screen width to the right, so it slides
        // in leftward with the previous item beside it. A negative direction mirrors this. A
        // direction of 0, as from onSizeChanged, shows it in place.
        if (direction < 0)
            this.slideOffset = -BaseScreen.screenWidth;
        else if (direction > 0)
            this.slideOffset = BaseScreen.screenWidth;
        else
            this.slideOffset = 0;
        this.repaint();
        // Starts the run() animation chain.
        MORANGE.instance.display.callSerially(this);
    }

    public final void onTap(final int x, final int y) {
        // The 64x64 avatar box at its last painted position acts like Fire.
        if (Util.contains(x, y, this.carouselX, this.titleY, 64, 64)) {
            this.activateFocused();
            return;
        }
        // Same square layout as drawContent. For example, a 240-pixel screen with 5 items of size
        // 9 and gap 1 gives (240 - 50) / 2 = 95 for the first square.
        int i = (BaseScreen.screenWidth - (this.itemSize + this.itemGap) * this.items.size()) / 2;
        final int n3 = BaseScreen.screenHeight - 3 - this.itemSize;
        int n4 = 0;
        while (n4 < this.items.size()) {
            if (Util.contains(x, y, i, n3, this.itemSize, this.itemSize)) {
                // Tapping the selected square opens its screen; tapping any other square selects
                // it.
                if (this.selectedIndex == n4) {
                    this.currentItem().showScreen();
                    return;
                }
                this.selectItem(n4);
                return;
            } else {
                i += this.itemSize + this.itemGap;
                ++n4;
            }
        }
    }

    public final boolean onKey(int key) {
        int gameAction = this.getGameAction(key);
        if (gameAction == Canvas.FIRE) {
            this.activateFocused();
            return true;
        }
        boolean b = false;
        // The key is applied keyRepeatLevel times; the result is true if any pass consumed it.
        for (int i = 0; i < super.keyRepeatLevel; i++) {
            boolean b2 = this.handleKey(gameAction);
            if (!b)
                b = b2;
        }
        return b;
    }

    public final boolean isIdle() {
        if (this.slideOffset == 0)
            return true;
        return false;
    }

    private ContentView previousItem() {
        // Wraps from the first item to the last; like nextItem, it expects at least one item.
        int n;
        if ((n = this.selectedIndex - 1) < 0)
            n = this.items.size() - 1;
        return (ContentView) this.items.elementAt(n);
    }

    private ContentView nextItem() {
        int n;
        if ((n = this.selectedIndex + 1) >= this.items.size())
            n = 0;
        return (ContentView) this.items.elementAt(n);
    }

    public final void drawContent(final Graphics graphics) {
        final int clipWidth = graphics.getClipWidth();
        int n3 = graphics.getClipHeight();
        graphics.setFont(BaseScreen.font);
        // Centres the header block vertically. For example, a clip height of 320, header 64 and
        // font 16 give 160 - 64 - 16 = 80.
        this.titleY = n3 / 2 - this.headerHeight - BaseScreen.fontHeight;
        graphics.setColor(0);
        int n4 = (clipWidth - BaseScreen.font.stringWidth(this.clockText)) / 2;
        // no room above the icon: move the clock to the right edge
        if (this.titleY <= BaseScreen.font.getHeight()) {
            n4 = clipWidth - BaseScreen.font.stringWidth(this.clockText);
        }

        graphics.drawString(this.clockText, n4, Resources.fontBaseY, Graphics.TOP | Graphics.LEFT);
        // Computed on the first paint only, centring a 64-pixel-wide avatar.
        if (this.carouselX == 0)
            this.carouselX = (BaseScreen.screenWidth - 64) / 2;
        ContentView contentView;
        if ((contentView = this.currentItem()) != null) {
            // The current avatar is drawn displaced by slideOffset.
            graphics.drawImage(contentView.getAvatar(), this.slideOffset + this.carouselX, this.titleY, Graphics.TOP | Graphics.LEFT);
            ContentView prevView;
            // During a slide, the neighbour is drawn one slideGap away; the identity check skips
            // it when the carousel holds a single item.
            if (this.slideOffset > 0) {
                if ((prevView = this.previousItem()) != null && prevView != contentView)
                    graphics.drawImage(prevView.getAvatar(), this.slideOffset + this.carouselX - this.slideGap, this.titleY, Graphics.TOP | Graphics.LEFT);
            } else if (this.slideOffset < 0) {
                ContentView nextView = this.nextItem();
                if (this.slideOffset != 0 && nextView != null && nextView != contentView)
                    graphics.drawImage(nextView.getAvatar(), this.slideOffset + this.carouselX + this.slideGap, this.titleY, Graphics.TOP | Graphics.LEFT);
            }
        }
        ContentView currentView;
        if ((currentView = this.currentItem()) != null) {
            int textX = this.textX;
            // The title sits just below the header area, spacing2 pixels lower.
            int n5 = this.titleY + this.headerHeight + this.spacing2;
            String s = currentView.getTitle();
            graphics.setColor(13421772);

            // A grey copy offset by one pixel, drawn under the black text, gives the title a
            // shadow.
            graphics.drawString(s, textX + 1, n5 + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.drawString(s, textX, n5, Graphics.TOP | Graphics.LEFT);
            // The '>' marker left of the title shows header focus, only when idle and visible.
            if (this.isIdle() && this.focusedRow == -1 && this.visible) {
                graphics.setColor(0);

                graphics.drawChar('>', this.textX - BaseScreen.font.charWidth('>') - BaseScreen.font.charWidth(' '), n5, Graphics.TOP | Graphics.LEFT);
            }
        }
        final int titleY3 = this.titleY + this.spacing2 + BaseScreen.fontHeight + this.headerHeight;
        graphics.setColor(13421772);
        // The separator line and the rows are hidden while a slide is in progress.
        if (this.isIdle())
            graphics.drawLine(this.textX, titleY3, clipWidth - this.textX, titleY3);
        int n10 = titleY3 + 10;
        final Vector rows = this.rows;
        if (this.isIdle() && rows != null) {
            for (int size = clipWidth - this.textX - this.textX, i = 0; i < rows.size(); ++i) {
                final MenuItem menuItem = (MenuItem) rows.elementAt(i);
                final int n11 = BaseScreen.fontHeight;
                if (i == this.focusedRow) {
                    menuItem.drawRow(graphics, this.textX, n10, size, n11, this.activeColor, true);
                } else {
                    menuItem.drawRow(graphics, this.textX, n10, size, n11, 0, false);
                }
                // Rows are spaced one font height plus 3 pixels apart, starting 10 pixels below
                // the separator.
                n10 += n11 + 3;
            }
        }
        // one indicator square per item along the bottom edge
        if (this.visible) {
            ContentView view;
            // Same layout as the hit-test in onTap.
            int j = (clipWidth - (this.itemSize + this.itemGap) * this.items.size()) / 2;
            int n13 = n3 - 3 - this.itemSize;
            int n14 = 0;
            while (n14 < this.items.size()) {
                view = (ContentView) this.items.elementAt(n14);
                // The attention flash colour takes precedence, then a has-content colour, then a
                // default; the selected square uses a separate set of colours.
                if (n14 == this.selectedIndex) {
                    if (view.needsAttention())
                        graphics.setColor(this.busyColor);
                    else if (view.hasContent())
                        graphics.setColor(16711680);
                    else
                        graphics.setColor(16764108);

                } else if (view.needsAttention())
                    graphics.setColor(this.activeColor);
                else if (view.hasContent())
                    graphics.setColor(0);
                else
                    graphics.setColor(14540253);

                graphics.fillRect(j, n13, this.itemSize, this.itemSize);
                j += this.itemSize + this.itemGap;
                ++n14;
            }
        }

    }

    public final void showWelcome() {
        Vector<IconCommand> vector = new Vector<>();
        vector.addElement(this.loginButton);
        vector.addElement(this.registerNowButton);
        vector.addElement(this.registerLaterButton);
        // The wizard answers arrive in handleButton as one of the three buttons.
        this.clearProgress();
        this.showWizard(LocalizedStrings.getString("WELCOME"), LocalizedStrings.getString("WIZARD_INFO"), this, vector, 0);
    }

    /**
     * Static accessors used by the anonymous attention thread and timer task to reach private
     * fields.
     */
    public static final SequenceWalker getGreyColor(MainMenu mainMenu) {
        return mainMenu.greyColor;
    }

    public static final SequenceWalker getHighlightColor(MainMenu mainMenu) {
        return mainMenu.highlightColor;
    }

    public static final String setClockText(MainMenu mainMenu, String s) {
        mainMenu.clockText = s;
        return s;
    }
}
