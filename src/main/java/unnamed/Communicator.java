/*
 * Owns the single server connection and the traffic over it. openConnection opens a socket or SSL
 * stream. login writes a fixed 140-byte greeting and polls readMessage for a one-byte reply, and
 * on success sets state 1 so that sendOrSave queues data instead of storing it. start runs a
 * worker thread (run) that drains pendingQueue through writeBytes, and a MessageDispatcher thread;
 * stop wakes and joins the worker, then resets. Incoming frames with a 5-byte tag are routed to
 * the first registered BinaryCodec whose tag matches.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class Communicator implements Runnable, ResultHandler {
    /**
     * The message sendPing writes.
     */
    public static final byte[] pingMessage;
    /**
     * Reused for every frame tag and allocated on first use.
     */
    public byte[] headerBuffer;
    /**
     * Reused for every one-byte frame; readMessage returns this same array, so a caller that keeps
     * the byte must copy it before the next read.
     */
    public byte[] singleByteBuffer;
    /**
     * Totals from streams already closed. closeConnection adds each stream's count here, so the
     * byte getters keep counting across reconnects.
     */
    public int closedInBytes;
    public int closedOutBytes;
    /**
     * Volatile so that start's polling loop sees the value the worker sets.
     */
    public volatile boolean threadReady = false;
    public boolean stopRequested = false;
    /**
     * Holds frames from sendOrSave until the worker writes them; all access synchronizes on this
     * vector.
     */
    public Vector pendingQueue;   // Vector<byte[]>
    public Thread worker;
    public Connection connection;
    public CountingOutputStream outStream;
    public ProgressInputStream inStream;
    public MessageDispatcher dispatcher;
    /**
     * 0 after reset and 1 after a successful login; isConnected tests for 2.
     */
    public int state;
    public MORANGE app;
    /**
     * Holds no duplicates; readMessage searches it in insertion order.
     */
    private Vector handlers;   // Vector<BinaryCodec>
    /**
     * Only mode 2 opens a connection, runs the worker loop and the dispatcher, and flushes after
     * each write.
     */
    public byte connectionMode;
    private static long retryDelayMillis;
    private static long pollIntervalMillis;
    /**
     * Serializes writeBytes, so frames from the worker, login and sendPing never interleave.
     */
    public Object writeLock;

    public Communicator(MORANGE app) {
        this.connectionMode = (byte)2;
        this.writeLock = new Object();
        this.handlers = new Vector();
        this.dispatcher = null;
        this.app = app;
        this.state = 0;
        this.dispatcher = new MessageDispatcher(this);
        this.pendingQueue = new Vector();
        this.connectionMode = 2;
    }

    /**
     * The duplicate check uses equals, so an equal codec is not added a second time.
     */
    public final void addHandler(BinaryCodec handler) {
        if(!this.handlers.contains(handler)) {
            this.handlers.addElement(handler);
        }

    }

    public final boolean isConnected() {
        return this.state == 2;
    }

    public final int getTotalBytes() {
        return this.getOutBytes() + this.getInBytes();
    }

    public final int getOutBytes() {
        // Adds the live stream's count to the closed total; for example, 100 closed plus 40 live
        // gives 140.
        return this.closedOutBytes + (this.outStream == null?0:this.outStream.count);
    }

    public final int getInBytes() {
        return this.closedInBytes + (this.inStream == null?0:this.inStream.bytesRead);
    }

    /**
     * inStream must already exist, and readMessage creates it on its first call.
     */
    public final void handleResult(IntCallback callback) {
        this.inStream.listener = callback;
    }

    /**
     * Discards whatever is left of the current frame.
     */
    public final void skipPending() throws IOException {
        if(this.inStream != null) {
            this.inStream.skip(this.inStream.remainingBytes);
        }

    }

    /**
     * Header string 3 holds origin, 2 holds channel and 1 holds recipient; byte 1 holds kind, and
     * the payload is serialized when toBytes runs.
     */
    public final void sendPacket(String origin, String recipient, byte kind, String channel, int saveMode, ContentSink payload) {
        P2pMessage message = new P2pMessage();
        message.setString((byte)3, origin);
        message.setString((byte)2, channel);
        message.setString((byte)1, recipient);
        message.setByte((byte)1, kind);
        message.extension = payload;
        this.sendOrSave(message.toBytes(), saveMode);
    }

    /**
     * The queue lock is taken separately for the check and the removal and released before
     * writeBytes, so producers are not blocked during a slow write. An IOException loses the frame
     * already removed and leaves the rest queued.
     */
    public final void sendQueued(Vector queue) throws IOException {
        do {
            synchronized(queue) {
                if(queue.isEmpty()) {
                    return;
                }
            }

            byte[] data;
            synchronized(queue) {
                data = (byte[])queue.elementAt(0);
                queue.removeElementAt(0);
            }

            this.writeBytes(data);
        } while(true);
    }

    /**
     * Returns true only when the data was queued in state 1. Null data returns false without being
     * saved, and mode 0 drops data while offline.
     */
    public final boolean sendOrSave(byte[] data, int saveMode) {
        boolean sent = true;
        if(data == null) {
            return false;
        }
        if(this.state != 1) {
            // modes 1 and 2 keep the data for sending after the next login
            if(saveMode == 1 || saveMode == 2) {
                // Saved data is stored per user, keyed by the current username.
                RecordStoreHandle storage = new PendingDataStore(this.app.username);

                try {
                    int recordId = storage.addRecord(data);
                    this.app.logScreen.log("Offline. Saved at " + recordId);
                } catch (Exception e) {
                    // A storage failure is ignored, and the result is still false.
                    ;
                }
            }

            // Mode 2 also starts a saved login when isConnected is false.
            if(saveMode == 2 && !this.isConnected()) {
                this.app.loginSaved();
            }

            sent = false;
        } else {
            synchronized(this.pendingQueue) {
                this.pendingQueue.addElement(data);
                // Wakes the worker if it is waiting in run.
                this.pendingQueue.notifyAll();
            }
        }

        return sent;
    }

    /**
     * Returns null when no bytes are available, so callers poll. Otherwise readHeader sets
     * remainingBytes to the frame length: length 1 returns the byte, longer frames go to a codec,
     * and zero or negative lengths are skipped.
     */
    public final Object readMessage() throws IOException {
        if(this.inStream == null) {
            this.inStream = new ProgressInputStream(((StreamConnection)this.connection).openInputStream());
        }

        Object result;
        if(this.inStream.bytesAvailable() <= 0) {
            result = null;
        } else {
            this.inStream.readHeader();
            int length;
            if((length = this.inStream.remainingBytes) == 1) {
                if(this.singleByteBuffer == null) {
                    this.singleByteBuffer = new byte[1];
                    }

                this.inStream.read(this.singleByteBuffer);
                result = this.singleByteBuffer;
            } else if(length > 1) {
                if(this.headerBuffer == null) {
                    this.headerBuffer = new byte[5];
                }

                this.inStream.read(this.headerBuffer);
                // The body is the frame minus its 5-byte tag; for example, length 25 leaves a
                // 20-byte body.
                int bodyLength = length - this.headerBuffer.length;
                boolean handled = false;
                result = null;

                for(int i = 0; i < this.handlers.size(); ++i) {
                    BinaryCodec handler = (BinaryCodec)this.handlers.elementAt(i);
                    // The first handler whose tag equals the frame's tag decodes the body, and the
                    // others are not tried.
                    if(StringUtil.equalsBytes(this.headerBuffer, handler.getTag())) {
                        result = handler.decode(this.inStream);
                        handled = true;
                        break;
                    }
                }

                if(!handled) {
                    // With no matching handler the body is skipped, so the stream stays aligned on
                    // the next frame.
                    this.inStream.skip(bodyLength);
                    MORANGE.instance.logScreen.log(
                            "Unknown data:" + " " + StringUtil.decodeUtf8(this.headerBuffer) + " " +
                                    bodyLength + " " + "bytes."
                    );
                }
            } else {
                this.inStream.skip(length);
                MORANGE.instance.logScreen.log("Invalid data:" + " " + length);
                result = null;
            }
        }

        return result;
    }

    public final void sendSaved(String user) {
        RecordStoreHandle storage = new PendingDataStore(user);
        if(storage.open()) {
            // Each record is sent with mode 0 so that it is not saved again. It is deleted after
            // that call, whether or not sendOrSave queued it.
            int[] recordIds = storage.getAllRecordIds();
            if(recordIds != null) {
                for(int i = 0; i < recordIds.length; ++i) {
                    int recordId = recordIds[i];
                    byte[] data;
                    if((data = storage.getRecord(recordId)) == null) {
                        // A record that cannot be read is deleted without being sent.
                        storage.deleteRecord(recordId);
                    } else {
                        this.app.logScreen.log("Sending pending data " + recordId);
                        this.sendOrSave(data, 0);
                        storage.deleteRecord(recordId);
                    }
                }
            }

            storage.close();
        }
    }

    public final void logout() {
        // Mode 0 means the logout is dropped unless state is 1.
        this.sendPacket(null, "SERVER", (byte)0, ".cmd.", 0, new UpdateInfo("Logout"));
    }

    /**
     * Returns 0 on success, 2 on refusal, 3 for maintenance and 4 on timeout. The greeting is the
     * marker, the encoded password, a byte 2 and the username, zero-padded to 140 bytes; content
     * over 140 bytes makes arraycopy throw.
     */
    public final byte login(String username, String password) throws Exception {
        byte[] packet = new byte[140];
        ByteArrayOutputStream buffer;
        (buffer = new ByteArrayOutputStream())
                .write("MORANGE.V.03".getBytes());
        byte[] encoded = LoginEncoder.encode(password);
        buffer.write(encoded);
        buffer.write(2);
        buffer.write(username.getBytes());
        System.arraycopy(buffer.toByteArray(), 0, packet, 0, buffer.size());
        buffer.close();
        this.writeBytes(packet);
        // Flushes here because writeBytes flushes only in mode 2.
        this.outStream.flush();
        // 0 succeeded, 2 failed, 3 maintenance, 4 no answer within two minutes
        int result = 4;
        long startTime = System.currentTimeMillis();

        // Polls for up to 120000 ms and sleeps 100 ms between empty reads.
        while(System.currentTimeMillis() - startTime <= 120000L) {
            Object message;
            // Only byte-array results are checked, and a reply byte other than the three below
            // keeps the loop going.
            if((message = this.readMessage()) instanceof byte[]) {
                byte[] reply;
                if((reply = (byte[])message)[0] == 68) {
                    MORANGE.instance.logScreen.log("Login failed.");
                    result = 2;
                    break;
                }

                if(reply[0] == 77) {
                    MORANGE.instance.logScreen.log("Server maintenance");
                    result = 3;
                    break;
                }

                if(reply[0] == 80) {
                    MORANGE.instance.logScreen.log("Login succeeded.");
                    result = 0;
                    break;
                }
            }

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                ;
            }
        }

        // Only success changes state, and the other results leave it as it was.
        if(result == 0) {
            this.state = 1;
        }

        return (byte)result;
    }

    /**
     * Each live count is added to its closed total before the stream is dropped. An exception
     * stops the remaining steps and is only logged.
     */
    public final void closeConnection() {
        try {
            if(this.connection != null) {
                this.connection.close();
                this.connection = null;
            }

            if(this.inStream != null) {
                this.closedInBytes += this.inStream.bytesRead;
                this.inStream.close();
                this.inStream = null;
            }

            if(this.outStream != null) {
                this.closedOutBytes += this.outStream.count;
                this.outStream.closeUnderlying();
                this.outStream = null;
            }
        } catch (Exception e) {
            MORANGE.instance.logScreen.log("Communicator.close" + ": " + e);
        }

    }

    /**
     * Order matters: state drops to 0 first, so sendOrSave stops queuing before the streams close.
     */
    public final void reset() {
        this.state = 0;
        this.app.mainMenu.onPause();
        this.closeConnection();
        this.app.pauseComponents();
    }

    public final void openConnection() throws Exception {
        // The background is disabled and the screen repainted before the blocking open, and it is
        // re-enabled on every exit path.
        BaseScreen.disableBackground();
        BaseScreen.canvas.currentScreen.repaint();
        BaseScreen.canvas.serviceRepaints();
        // SSL is used only when the stored USESSL value is exactly "1"; SSL uses port 4009 and a
        // plain socket port 4008.
        boolean useSsl = ConfigStore.loadValue("USESSL").equals("1");
        String server = this.app.getAppProperty("SERVER");
        if(this.connectionMode == 2) {
            String url;
            if(useSsl) {
                url = "ssl" + "://" + server + ":" + 4009;
            } else {
                url = "socket" + "://" + server + ":" + 4008;
            }

            MORANGE.instance.logScreen.log(url);
            try {
                this.connection = (StreamConnection)Connector.open(url);
                this.connectionMode = 2;
                BaseScreen.enableBackground();
            } catch (Exception e) {
                BaseScreen.enableBackground();
                throw e;
            }
        }

        // When connectionMode is not 2, nothing is opened here, and a missing connection ends in
        // this exception.
        if(this.connection == null) {
            BaseScreen.enableBackground();
            MORANGE.instance.logScreen.log("Could not connect to server.");
            throw new Exception("Connection error.");
        }
    }

    public final void stop(boolean relogin) {
        this.stopRequested = true;
        this.dispatcher.stop();
        synchronized(this.pendingQueue) {
            // Wakes the worker from its wait so it sees stopRequested and ends run.
            this.pendingQueue.notifyAll();
        }

        if(this.worker != null) {
            try {
                // Joining before reset means the worker has stopped writing before the streams are
                // closed.
                this.worker.join();
            } catch (Exception e) {
                ;
            }
        }

        this.reset();
        if(relogin) {
            this.app.loginSaved();
        }

    }

    /**
     * Blocks until the worker has entered run and the dispatcher reports running, checking every
     * 500 ms.
     */
    public final void start() {
        this.stopRequested = false;
        // A new worker is created only when none exists; run clears worker when it exits.
        if(this.worker == null) {
            this.threadReady = false;
            this.worker = new Thread(this);
            this.worker.start();

            while(!this.threadReady) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    ;
                }
            }
        }

        // The dispatcher is started only in mode 2 and only if it is not already running.
        if(this.connectionMode == 2 && !this.dispatcher.running) {
            new Thread(this.dispatcher).start();

            while(!this.dispatcher.running) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    ;
                }
            }
        }

    }

    public final void run() {
        // Set first so that start's wait ends as soon as the thread is running.
        this.threadReady = true;
        if(this.connectionMode == 2) {
            while(!this.stopRequested) {
                synchronized(this.pendingQueue) {
                    // Waits only while the queue is empty, then checks stopRequested again after
                    // waking.
                    if(this.pendingQueue.isEmpty()) {
                        try {
                            this.pendingQueue.wait();
                        } catch (Exception e) {
                            ;
                        }
                    }
                }

                try {
                    this.sendQueued(this.pendingQueue);
                } catch (IOException e) {
                    if(!this.stopRequested) {
                        Thread stopper;
                        (stopper = new Thread() {
                            private final Communicator communicator;

                            {
                                this.communicator = Communicator.this;
                            }

                            public final void run() {
                                this.communicator.stop(true);
                            }
                        }).start();
                    }
                    // After a write failure the loop ends even when a stop is already in progress.
                    break;
                }
            }
        }

        // Clearing the queue and worker lets start create a fresh worker later. Unsent data is
        // dropped.
        synchronized(this.pendingQueue) {
            this.pendingQueue.removeAllElements();
        }

        this.worker = null;
    }

    public final void writeBytes(byte[] data) throws IOException {
        synchronized (this.writeLock) {
            if (this.outStream == null) {
                // The output stream is opened on the first write, under the lock.
                this.outStream = new CountingOutputStream(((StreamConnection) this.connection).openOutputStream());
            }

            // Only frames of 5 or more bytes are logged, using their first five bytes; the
            // one-byte ping is not logged.
            if (data.length >= 5) {

                String prefix = new String(data, 0, Math.min(5, data.length));

                MORANGE.instance.logScreen.log(("<< " + prefix + " ") + data.length + " " + "bytes.");
            }

            // Each frame goes out with a length prefix written by writeBytes32.
            Util.writeBytes32(this.outStream, data);
            if (this.connectionMode == 2) {
                this.outStream.flush();
            }
        }
    }

    public final void sendPing() throws IOException {
        if(this.connectionMode == 2) {
            this.writeBytes(pingMessage);
        }

    }

    static {
        // getBytes uses the platform's default encoding.
        pingMessage = "P".getBytes();
        retryDelayMillis = 10000L;
        pollIntervalMillis = 1000L;
    }
}
