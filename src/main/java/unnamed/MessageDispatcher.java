/*
 * Runs the receive loop for a Communicator and routes each incoming object. Each pass of run pings
 * when over 60 s have passed, reads and dispatches one message, and sleeps 200 ms. The loop ends
 * when stop clears running, or when an IOException stops the connection with true. A byte array
 * starting with 'D' triggers disconnect handling. A P2pMessage on channel ".cmd." becomes a
 * command for a registered CommandHandler or a built-in one. Messages on any other channel go to
 * the ProtocolHandler registered for that channel.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Hashtable;

public final class MessageDispatcher implements Runnable {

    private long lastPingTime;
    private Communicator connection;
    private Hashtable processors;

    public MessageDispatcher(Communicator connection){
        this.connection = connection;
        this.processors = new Hashtable();
        this.commandHandlers = new Hashtable();
        this.running = false;
    }
    private Hashtable commandHandlers;

    /**
     * Names match exactly, and a later registration replaces an earlier one under the same name.
     */
    public final void registerCommandHandler(String commandName, CommandHandler commandListener) {
        this.commandHandlers.put(commandName, commandListener);
    }

    /**
     * Keyed by the channel in string slot 2, with one processor per channel.
     */
    public final void registerProcessor(String channel, ProtocolHandler handler) {
        this.processors.put(channel, handler);
    }
    /**
     * volatile so a stop from another thread is seen by the loop, though only between passes. run
     * sets the flag true on entry, so a stop issued before run starts has no effect.
     */
    public volatile boolean running;

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        this.running = true;
        boolean disconnect = false;
        lastPingTime = System.currentTimeMillis();
        while (running) {
            try {
                long now;
                // With lastPingTime at 1000, a pass at 61001 ms pings and resets the timer, while
                // one at 61000 does not.
                if ((now = System.currentTimeMillis()) - lastPingTime > 60000L) {
                    lastPingTime = now;
                    connection.sendPing();
                }
                this.dispatch(connection.readMessage());
            } catch (IOException ex) {
                disconnect = true;
                break;
            }
            try {
                Thread.currentThread().sleep(200);
            } catch (Exception e) {
            }
        }
        if (disconnect) {
            connection.stop(true);
        }
    }

    public final void dispatch(Object messageObject) throws IOException {
        // No need to do anything here.
        if (messageObject == null) {
            return;
        }
        // Only the first byte of a control signal is checked; any value but 'D' is dropped.
        if (messageObject instanceof byte[]) {
            byte[] signal;
            if ((signal = (byte[]) messageObject)[0] == 'D') {
                MORANGE.instance.logScreen.log("Disconnected by server!");
                handleDisconnect(null);
            }
            return;
        }
        P2pMessage msg = null;
        if (messageObject instanceof P2pMessage) {
            String id;
            // Strip a leading "-" from the id.
            if (!StringUtil.isEmpty(id = (msg = (P2pMessage) messageObject).getString((byte) 3)) &&
                    id.startsWith("-")) {
                msg.setString((byte) 3, id.substring(1));
            }
            if (msg != null) {
                dispatchMessage(msg);
            }
            // skip all pending bytes.
            connection.skipPending();
        } else {
            // just skip the byte.
            connection.skipPending();
        }
    }

    /**
     * A command is handled only when byte slot 0 is 0; otherwise it is logged with its unread byte
     * count. Exceptions while handling a command are logged, not thrown.
     */
    private void dispatchMessage(P2pMessage msg) throws IOException {
        String channel = msg.getString((byte) 2);
        if(channel.equals(".cmd.")) {
            try {
                if (msg.getByte((byte) 0) == 0) {
                    this.dispatchCommand(new UpdateInfo(msg));
                } else {
                    MORANGE.instance.logScreen.log("Un-authorized command " + msg.input.available() + " bytes!!!");
                }                
            } catch (Exception ex) {
                MORANGE.instance.logScreen.log("dispatchCommand: " + ex);
            }
            return;
        }
        
        ProtocolHandler processor = (ProtocolHandler) (this.processors.get(channel));
        if (processor == null) {
            MORANGE.instance.logScreen.log("Dispatch: no processor for message " + channel + ".");
            return;
        }
        // A parse IOException substitutes ContentSink.nullSink and an Error substitutes
        // defaultSink, so delivery still runs. Only a null from readMessage stops delivery.
        ContentSink data = null;

        try {
            data = processor.readMessage(msg);
        } catch (java.io.IOException ex) {
            data = ContentSink.nullSink;
            MORANGE.instance.logScreen.log("Parse: " + ex);
            this.connection.skipPending();
        } catch (java.lang.Error ex) {
            data = ContentSink.defaultSink;
            MORANGE.instance.logScreen.log("Parse: " + ex);
            this.connection.skipPending();
        }
        if (data == null) {
            MORANGE.instance.logScreen.log("Dispatch: packet not parsed.");
            return;
        }

        // Each delivery gets a new thread, so the loop keeps reading while deliveries of
        // successive messages may overlap or finish out of order.
        new Thread(new DeliveryTask(processor, msg, data)).start();

    }

    /**
     * A registered handler takes precedence over the built-in names in processCommand.
     */
    private void dispatchCommand(UpdateInfo command) {
        String commandName = command.name;

        CommandHandler handler = (CommandHandler) (this.commandHandlers.get(commandName));
        if (handler == null) {
            if (!processCommand(command)) {
                MORANGE.instance.logScreen.log("DispatchCommand: no processor for command " + commandName + ".");
            }
            return;
        }
        handler.onCommand(command);
    }

    /**
     * A null command, from the 'D' signal, counts as reason "1". Reasons "1" and "2" stop the
     * connection with false on a new thread; other reasons do nothing. A missing reason throws,
     * and processCommand logs the exception.
     */
    private void handleDisconnect(UpdateInfo command) {
        String code = command == null ? "1" : command.get("reason");
        if (code.equals("1")) {
            Thread thread = new Thread() {
                private final MessageDispatcher dispatcher;
                { this.dispatcher = MessageDispatcher.this; }
                public final void run() {
                    MORANGE.instance.mainMenu.showScreen();
                    MessageDispatcher.getConnection(dispatcher).stop(false);
                    MORANGE.instance.mainMenu.showDialog(LocalizedStrings.getString("DISCONNECTED"), LocalizedStrings.getString("DISCONNECTED_BY_KICKOUT"), 1);
                }
            };
            thread.start();
        } else if (code.equals("2")) {
            // Case of maintenance
            Thread thread = new Thread() {
                private final MessageDispatcher dispatcher;
                { this.dispatcher = MessageDispatcher.this; }
                public final void run() {
                    MORANGE.instance.mainMenu.showScreen();
                    MessageDispatcher.getConnection(dispatcher).stop(false);
                    final String baseMessage = LocalizedStrings.getString("DISCONNECTED_BY_MAINTENANCE");
                    Dialog dialog = MORANGE.instance.mainMenu.showDialog(LocalizedStrings.getString("DISCONNECTED"),
                            baseMessage, 2);
                    // Counts down from 300 s: 12.3 s in, 287700 ms left shows as 287. If the
                    // dialog is still open after 5 minutes it is closed and loginSaved runs.
                    // Closing the dialog sooner ends the loop without logging in.
                    long startTime = System.currentTimeMillis();
                    // Wait up to 5 minutes while the dialog is shown.
                    while (System.currentTimeMillis() - startTime < 300000L &&
                            MORANGE.instance.mainMenu.current != null) {                        
                        // Update the countdown.
                        dialog.setMessage(LocalizedStrings.getString("DISCONNECTED_BY_MAINTENANCE") + " (" +((int)(300000L - (int)(System.currentTimeMillis() - startTime)) / 1000) + ")");
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                    }
                    if (MORANGE.instance.mainMenu.current != null) {
                        // Still shown after waiting: log in again.
                        MORANGE.instance.mainMenu.closeDialog();
                        MORANGE.instance.loginSaved();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Builds the screen on a new thread from the command's Title and Msg values, keeping the
     * receive loop free.
     */
    private void showServerMessage(final UpdateInfo command) {
        Thread thread = new Thread() {
            private final UpdateInfo serverCommand;
            {
                this.serverCommand = command;
            }

            public final void run() {
                AppController dialog = new AppController(this.serverCommand.get("Title"), null, false, false);
                dialog.addText(this.serverCommand.get("Msg"));
                dialog.showScreen();
            }
        };
        thread.start();
    }

    /**
     * Names are compared ignoring case. Returns false for any other name or when handling throws.
     */
    private boolean processCommand(UpdateInfo command) {
        try {
            String commandName;
            if(StringUtil.equalsIgnoreCase(commandName = command.name, "OnDisconnected")) 
            {
                handleDisconnect(command);
                return true;
            }
            if(StringUtil.equalsIgnoreCase(commandName, "OnServerMessage")) 
            {
                showServerMessage(command);
                return true;
            }        
            return false;                
        } catch (Exception e) {
            MORANGE.instance.logScreen.log("ProcessCommand: " + e);
            return false;
        }
    }    
    
    /**
     * The anonymous disconnect threads reach the connection through this static accessor.
     */
    public static final Communicator getConnection(MessageDispatcher dispatcher){
        return dispatcher.connection;
    }

}
