/*
 * Implements seventeen callback, store and view interfaces at once with no state, so one instance
 * can fill any of those roles without side effects. Its constructor is the implicit default one
 * and makes no Registry call, unlike ContactModule.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object that can stand in for any of these interfaces. Every method does nothing. Object and
 * array results are null, numbers are 0, and every boolean query answers false, needsAttention included.
 * Callers must accept null from getters, including getId and getDataBytes.
 */
public final class NoOpCallbacks implements TimeListener, PhoneContactListener, BinaryCodec, DataBuffer, ContentView, ItemCallback, ResultCallback, ResourceStore, ImageSource, IntCallback, Listener, PanelProvider, ResultHandler, ContactInterface, ProtocolHandler, DialogListener, ItemHandler {
    /**
     * Setters keep nothing: after setDataId(5) or setHeaderId(5), getDataId and getHeaderId still
     * return 0, and the byte getters still return null.
     */
    public final void setHeaderId(int position) {}

    public final int getDataId() {
        return 0;
    }

    public final int getHeaderId() {
        return 0;
    }

    public final void setDataId(int offset) {}

    public final void setDataBytes(byte[] bytes) {}

    public final byte[] getDataBytes() {
        return null;
    }

    public final void setHeaderBytes(byte[] bytes) {}

    public final byte[] getHeaderBytes() {
        return null;
    }

    public final byte[] getTag() {
        return null;
    }

    public final void onTime(long time) {}

    /**
     * Unlike the other array getters, this returns TimeListener.DEFAULT_BYTES, the static field
     * itself, so a caller that changes its contents changes that shared array.
     */
    public final byte[] getDefaultBytes() {
        return TimeListener.DEFAULT_BYTES;
    }

    /**
     * The stream is not read, so its position stays unchanged, and no IOException is ever thrown.
     */
    public final Object decode(InputStream stream) throws IOException {
        return null;
    }

    /**
     * No sink is produced for any message, and the matching onMessage ignores its sink.
     */
    public final ContentSink readMessage(P2pMessage message) throws IOException {
        return null;
    }

    public final void onMessage(byte type, String username, String content, ContentSink sink) {}

    public final boolean isConnected() {
        return false;
    }

    public final Image getImage() {
        return null;
    }

    public final String getTitle() {
        return null;
    }

    public final void fillRows() {}

    public final void openRow(MenuItem model) {}

    public final void loadFromStore() {}

    public final void setItems(Vector items) {}

    /**
     * hasContent, isLoaded and isLoading all answer false. This object is reported as neither busy nor
     * ready.
     */
    public final boolean hasContent() {
        return false;
    }

    public final boolean isLoaded() {
        return false;
    }

    public final boolean isLoading() {
        return false;
    }

    public final void openUserStores(String text) {}

    public final void onLoggedIn() {}

    public final void onDisconnected() {}

    public final void cancel() {}

    /**
     * Callbacks passed to handleResult, handle and register are dropped and never invoked.
     */
    public final void handleResult(IntCallback result) {}

    public final void handle(ItemCallback callback) {}

    public final String getId() {
        return null;
    }

    /**
     * If this object served as the chat store, ContactModule.onMessage would store a null session
     * and call createResource again for every incoming message.
     */
    public final Object createResource(String uid, String name, byte type, boolean online, Object data) {
        return null;
    }

    public final void putString(Object item, String value) {}

    public final Image getImage(Object item) {
        return null;
    }

    public final boolean isLoaded(Object item) {
        return false;
    }

    public final void putByte(Object item, byte value) {}

    public final void putBoolean(Object item, boolean value) {}

    public final void removeItem(Object item) {}

    public final void deleteItem(Object item) {}

    /**
     * Returns null rather than this object, even though this class is itself a ContentView.
     */
    public final ContentView getPanel() {
        return null;
    }

    /**
     * The key and pointer handlers all return false, and drawContent paints nothing.
     */
    public final boolean onKey(int keyCode) {
        return false;
    }

    public final void drawContent(Graphics g) {}

    public final void refresh() {}

    public final boolean onPointerPressed(int x, int y) {
        return false;
    }

    public final boolean onPointerReleased(int x, int y) {
        return false;
    }

    public final Image getAvatar() {
        return null;
    }

    public final void showScreen() {}

    public final void onResult(String message) {}

    public final void showNotify() {}

    public final void hideNotify() {}

    public final void register(ItemCallback callback) {}

    public final void onData(String token, Vector first, Vector second, int[] values) {}

    public final void onMessage(byte code, String username, String content) {}

    public final void onChatClosed() {}

    public final void onChatEnded(Object data) {}

    public final void onDetails(String morangeId, String email, String home, String office, String mobile) {}

    /**
     * Every username is reported as unknown.
     */
    public final boolean hasContact(String username) {
        return false;
    }

    /**
     * Returns false, as ContactModule does when no contacts exist, and shows no picker.
     */
    public final boolean showContactPicker(ItemCallback callback) {
        return false;
    }

    public final void onResult(String first, String second, String third, String fourth, Vector items, Object data) {}

    public final void onIndex(int index) {}

    public final void setHandler(ProtocolHandler handler) {}

    /**
     * String lookups answer null for every key and index.
     */
    public final String getString(String key, int index) {
        return null;
    }

    public final String lookup(String key) {
        return null;
    }

    /**
     * Writes send nothing and report false, and isOpen also answers false.
     */
    public final boolean write(byte[] bytes, int offset, int length) {
        return false;
    }

    public final boolean isOpen() {
        return false;
    }

    public final void onItemAction(ItemHandler handler, Object data) {}

    public final boolean needsAttention() {
        return false;
    }

    public final void start() {}

    public final byte getStatus() {
        return 0;
    }

    public final void dispose() {}

    public final void onPhoneContact(String first, String second, String third, String fourth, String fifth) {}
}
