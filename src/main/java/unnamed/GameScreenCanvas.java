package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that hosts one BaseScreen at a time, draws the command bar under it, and slides between
 * screens. Run via callSerially, it moves the slide one step per frame.
 */
public final class GameScreenCanvas extends Canvas implements Runnable {

    /** Schedules a new animation frame when a slide transition is active. */
    public final void run() {
        // -1 means no slide is being timed, so the first frame measures from now and moves the
        // minimum step.
        if (this.lastTickTime == -1) {
            this.lastTickTime = System.currentTimeMillis();
        }
        long et = System.currentTimeMillis();
        int ts = (int)(et - this.lastTickTime);
        // Speed is one screen width per 200 ms: with width 240 and 20 ms elapsed, ms = 20 * 240 /
        // 200 = 24 pixels.
        int ms = ((ts * BaseScreen.screenWidth) / 200);
        if (this.slideOffset > 0) {
            // Forces at least one pixel per frame so a slide always ends, even when frames come
            // faster than one pixel's worth of time.
            if (ms <= 0) ms = 1;
            this.slideOffset -= ms;
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
            }
            this.lastTickTime = System.currentTimeMillis();
            repaint();
            // Re-queues itself until slideOffset reaches 0; this is what keeps the animation
            // running.
            MORANGE.instance.display.callSerially(this);
        } else if (slideOffset < 0) {
            if (ms <= 0) {
                ms = 1;
            }
            this.slideOffset += ms;
            if (this.slideOffset > 0) {
                this.slideOffset = 0;
            }
            this.lastTickTime = System.currentTimeMillis();
            repaint();
            MORANGE.instance.display.callSerially(this);
        } else {
            // Slide finished: the next slide starts timing from its own first frame.
            this.lastTickTime = -1;
        }
    }

    private int slideOffset = 0;
    /**
     * Display.setCurrent takes effect later, on the display's event queue. From setScreen (each
     * caller then puts the canvas on the display) until the canvas is hidden, at most a second,
     * the canvas counts as shown.
     */
    private long pending;
    public long lastTickTime = -1;

    public GameScreenCanvas() {
        // Checked once here and kept for the canvas's lifetime.
        hasPointer = hasPointerEvents();
        // The static canvas must be assigned before the CommandMenu is constructed.
        CommandMenu.canvas = this;
        this.commandBar = new CommandMenu();
    }

    /** Renders the full screen and optional sliding animation; it handles transitions between current and previous screens. */
    public final void paint(Graphics g) {
        // After a full-screen switch the clip size is about to change, so this frame only blanks
        // the screen and asks for another paint.
        if (this.fullScreenApplied != fullScreen) {
            this.fullScreenApplied = fullScreen;
            this.setFullScreenMode(fullScreen);
            repaint();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            return;
        }

        int fontHeight = Resources.fontHeight;

        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        boolean doClear = false;
        if (cw != lastWidth) {
            lastWidth = cw;
            screenWidth = cw;
            // BaseScreen sizes are static, so every screen sees the new width from the next paint
            // on.
            BaseScreen.screenWidth = cw;
            doClear = true;
        }
        if (ch != lastHeight) {
            lastHeight = ch;
            screenHeight = ch;
            // Screens get the height minus CommandMenu.getReservedHeight(), the same amount clipped off
            // below before painting the current screen.
            BaseScreen.screenHeight = ch - CommandMenu.getReservedHeight();
            doClear = true;
        }
        // A size change costs one blank frame; the real content is drawn on the repaint requested
        // here.
        if (doClear) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            repaint();
            return;
        }
        if (this.currentScreen == null) {
            return;
        }
        // During a slide the command bar is not drawn and the clip is not narrowed, so both
        // screens paint over the full canvas.
        if (this.slideOffset != 0) {
            BaseScreen screen;
            if ((screen = this.previousScreen) != null) {
                if (slideOffset > 0) {
                    // The previous screen sits exactly one width beside the current one: with
                    // width 240 and offset 100 it starts at -140, the current screen at 100.
                    g.translate(slideOffset - BaseScreen.screenWidth, 0);
                } else if (slideOffset < 0) {
                    g.translate(slideOffset + BaseScreen.screenWidth, 0);
                }
                screen.paint(g);
            }
            // Cancels the previous screen's horizontal shift so the current screen is placed from
            // x = 0.
            g.translate(-g.getTranslateX(), 0);
            // Draw the current screen content
            if ((screen = this.currentScreen) != null) {
                if (this.slideOffset != 0) {
                    g.translate(this.slideOffset, 0);
                }
                screen.paint(g);
            }
        } else {
            g.setClip(0, 0, cw, ch - CommandMenu.getReservedHeight());
            this.currentScreen.paint(g);
            g.setClip(0, 0, cw, ch);
            this.commandBar.paint(g);
        }

        // On the log screen, the last key's code, name and game action are drawn in red along the
        // bottom line.
        if (this.currentScreen == MORANGE.instance.logScreen) {
            g.setColor(0xFF0000);
            String s = this.keyLog.toString();
            g.drawString(s, (screenWidth - Resources.font.stringWidth(s))/2, screenHeight - fontHeight, 0);
        }
    }

    /** Installs the provided command into the active command menu. */
    public final void addCommand(Command command) {
        this.commandBar.addCommand(command);
    }

    /** Uninstalls the provided command from the active command menu. */
    public final void removeCommand(Command command) {
        this.commandBar.removeCommand(command);
    }

    /** Detaches the command listener from the current screen and clears the command menu. */
    public final void detachCommands() {
        // With no screen nothing was attached, so there is nothing to detach.
        if (this.currentScreen == null) {
            return;
        }
        this.setCommandListener(null);
        this.commandBar.setCommands(null);
    }

    /** Attaches the active command listener and reassigns the command menu to the current screen. */
    public final void attachCommands() {
        if (this.currentScreen == null) {
            return;
        }
        if ((this.currentScreen instanceof CommandListener)) {
            this.setCommandListener((CommandListener)this.currentScreen);
        }
        // The command bar always shows the screen's active items, whether or not it is a
        // CommandListener.
        this.commandBar.setCommands(this.currentScreen.getActiveItems());
    }

    /**
     * Transitions to the specified screen with optional slide animation; it swaps the command menus, updates the
     * title and triggers a repaint. Thread-safety: synchronized to prevent concurrent access.
     */
    public final synchronized void setScreen(BaseScreen screen, int effect) {
        // Commands and title of the outgoing screen are removed before the swap and those of the
        // new screen added after it.
        this.detachCommands();
        this.setTitle(null);
        this.previousScreen = this.currentScreen;
        this.currentScreen = screen;
        this.pending = System.currentTimeMillis();
        if (this.currentScreen != null) {
            this.currentScreen.refreshView();
        }
        // Effect 1 starts the new screen one width to the right, effect 2 one width to the left;
        // any other value swaps without animation.
        if (effect == 1) { // slide left
            this.slideOffset = BaseScreen.screenWidth;
            repaint();
            MORANGE.instance.display.callSerially(this);
        } else if (effect == 2) { // slide right
            this.slideOffset = -BaseScreen.screenWidth;
            repaint();
            MORANGE.instance.display.callSerially(this);
        } else {
            this.slideOffset = 0;
            repaint();
        }
        this.attachCommands();
        this.setTitle(this.currentScreen.title);
    }

    /** Checks whether this canvas is displayed and the given screen is the active one. */
    public final boolean isCurrent(BaseScreen screen) {
        if (isShowing() && this.currentScreen == screen) {
            return true;
        }
        return false;
    }

    /** Determines if this canvas is the currently visible screen for the application, or about to be. */
    public final boolean isShowing() {
        if (MORANGE.instance.display.getCurrent() == this || System.currentTimeMillis() - this.pending < 1000) {
            return true;
        }
        return false;
    }

    /** Handles pointer release by delegating to the current screen or command bar. */
    public final void pointerReleased(int x, int y) {
        if (this.currentScreen == null) {
            return;
        }
        if (!this.commandBar.handlePointerReleased(x, y)) {
            this.currentScreen.onPointerReleased(x, y);
        }
    }

    /** Handles pointer drag events and forwards them to the current screen when not handled by the command bar. */
    public final void pointerDragged(int x, int y) {
        if (this.currentScreen == null) {
            return;
        }
        if (!this.commandBar.handlePointerDragged(x, y)) {
            this.currentScreen.onPointerDragged(x, y);
        }
    }

    /** Handles pointer press events and forwards them to the current screen when not handled by the command bar. */
    public final void pointerPressed(int x, int y) {
        if (this.currentScreen == null) {
            return;
        }
        if (!this.commandBar.handlePointerPressed(x, y)) {
            this.currentScreen.onPointerPressed(x, y);
        }
    }

    /** Retrieves the game action code for a given keyCode, delegating to the underlying implementation. */
    public final int getGameAction(int keyCode) {
        // Any exception becomes 0, a value that appears nowhere in keySequence.
        try {
            return super.getGameAction(keyCode);
        } catch(Exception ex) { /* ignored */ }
        return 0;
    }

    /** Retrieves the name of a key by keyCode, safely handling exceptions and null values. */
    public final String getKeyName(int keyCode) {
        // Never returns null: a missing name and an exception both give "".
        try {
            return StringUtil.nullToEmpty(super.getKeyName(keyCode));
        } catch(Exception ex) { /* ignored */ }
        return "";
    }

    /** Handles key presses, updates the key log, checks a secret sequence to navigate to the log screen, and dispatches
     * key events to the active command bar or current screen. */
    public final void keyPressed(int keyCode) {
        // The key log holds only the latest key, as "code name action".
        keyLog.delete(0, keyLog.length());
        keyLog.append(keyCode);
        keyLog.append(" ");
        String key = this.getKeyName(keyCode);
        keyLog.append(key);
        keyLog.append(" ");
        int action = this.getGameAction(keyCode);
        keyLog.append(action);

        long now = System.currentTimeMillis();
        // More than 2 seconds between keys restarts the sequence from its first element.
        if (now - this.lastKeyTime > 2000) {
            sequenceIndex = -1;
        }
        this.lastKeyTime = now;
        int nextIndex = this.sequenceIndex + 1;
        // sequenceIndex stays at or below length - 2, so nextIndex is always inside keySequence.
        if (action == keySequence[nextIndex]) {
            if (this.sequenceIndex == keySequence.length - 2) {
                sequenceIndex = -1;
                MORANGE.instance.logScreen.showScreen();
            } else {
                sequenceIndex = nextIndex;
            }
        } else {
            sequenceIndex = -1;
        }
        // The sequence is tracked even with no screen set; only dispatch below needs a screen.
        if (this.currentScreen == null) return;
        // The star key toggles the command bar and is still passed on to handleKey.
        if (keyCode == KEY_STAR) {
            commandBar.toggleVisible();
        }
        if (!commandBar.handleKey(keyCode, action, key)) {
            this.currentScreen.onKeyPressed(keyCode);
        }
    }

    /** Routes a repeated key through the command bar and, if unhandled, to the current screen; ignores null screens. */
    public final void keyRepeated(int keyCode) {
        if (this.currentScreen == null) {
            return;
        }
        if (!this.commandBar.handleKey(keyCode, this.getGameAction(keyCode), this.getKeyName(keyCode))) {
            this.currentScreen.onKeyRepeat(keyCode);
        }
    }

    /** Releases a key on the current screen if one exists. */
    public final void keyReleased(int keyCode) {
        if (this.currentScreen == null) {
            return;
        }
        this.currentScreen.resetRepeat(keyCode);
    }

    /** Refreshes the view of the current screen and repaints when the canvas becomes visible. */
    public final void showNotify() {
        if (this.currentScreen == null) {
            return;
        }
        this.currentScreen.refreshView();
        this.repaint();
    }

    /** Lifecycle callback invoked when the screen is hidden: a screen set before no longer counts as shown. */
    public final void hideNotify() {
        this.pending = 0;
        if (this.currentScreen == null) {
            return;
        }
    }

    /** Game-action sequence that opens the log screen. */
    private static final int[] keySequence = new int[] {
            UP, UP,
            DOWN, DOWN,
            LEFT, RIGHT,
            LEFT, RIGHT,
            UP, LEFT,
            DOWN, RIGHT
    };
    private int sequenceIndex = -1;
    private long lastKeyTime = System.currentTimeMillis();
    public static int screenWidth;
    public static int screenHeight;
    public static boolean fullScreen = true;
    public boolean hasPointer = false;
    public int lastHeight;
    public boolean fullScreenApplied = false;
    public int lastWidth;
    private CommandMenu commandBar;
    public BaseScreen currentScreen;
    private BaseScreen previousScreen;
    private StringBuffer keyLog = new StringBuffer();
}
