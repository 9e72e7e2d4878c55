package unnamed;

import java.util.Vector;

/**
 * Takes the finished chat sessions. With "Save chat history" on, the session's messages are added
 * to its sender's ChatRecord in the history.
 */
public final class ChatHistoryWriter {

	public static ChatHistoryWriter instance;

	public static final synchronized ChatHistoryWriter getInstance() {
		if (instance == null) instance = new ChatHistoryWriter();
		return instance;
	}

	public final void save(ChatSession session) {
		if (!ChatAccountsList.saveHistory || session.contact == null) return;
		ChatHistoryScreen history = ChatHistoryScreen.getInstance();
		ChatRecord record = new ChatRecord(-1);
		record.sender = session.contact.getString((byte) 0);
		ChatRecord saved = (ChatRecord) history.findItem(record);
		if (saved != null) {
			history.loadRecordData(saved);
			history.removeItem(saved);
			record = saved;
		}
		record.timestamp = System.currentTimeMillis();
		// Every message is one text, wrapped over one or more Segments of the chat screen.
		Vector[] parts = { session.getMessages(), session.getPendingSegments() };
		String last = null;
		for (int p = 0; p < parts.length; p++) {
			for (int i = 0; i < parts[p].size(); i++) {
				Object o = parts[p].elementAt(i);
				if (o instanceof Segment && ((Segment) o).text != last) {
					last = ((Segment) o).text;
					record.addMessage(last);
				}
			}
		}
		history.insertItem(record);
	}
}
