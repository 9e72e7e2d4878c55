package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A file command and its arguments. entries hold the parsed reply.
 */
public final class FileRequestPacket implements ContentSink {
    public static final String[] statusNames;
    public byte source;
    public String command;
    private Vector args;
    public Vector entries;
    public byte mode;

    public FileRequestPacket(byte source, String command, Vector args) {
        this.source = source;
        this.command = command;
        this.args = args;
    }

    public FileRequestPacket(P2pMessage message) throws IOException {
        // Message byte 0 maps 0 (server) to source 1, 1 (relayed) to source 2, and anything else to 0.
        switch(message.getByte((byte)0)) {
            case 0:
                this.source = 1;
                break;
            case 1:
                this.source = 2;
                break;
            default:
                this.source = 0;
        }

        this.readFrom(message.input);
    }

    /**
     * mode indexes statusNames, so their order must match the mode values.
     */
    public final String getStatusName() {
        return Util.getStringAt(statusNames, this.mode);
    }

    /**
     * What follows the command depends on it. Root and plain listings read records until the
     * stream ends. The get variants read a mode, plus file data only when mode is 0. ln reads only
     * a mode, and anything else reads nothing more.
     */
    public final void readFrom(InputStream stream) throws IOException {
        this.command = StringUtil.decodeUtf8(Util.readShortBytes(stream));
        this.entries = new Vector();
        if(StringUtil.equalsIgnoreCase(this.command, "ls -root")) {
            InputStream unpacked = Util.readMaybePacked(stream);

            while(unpacked.available() > 0) {
                String path = StringUtil.decodeUtf8(Util.readShortBytes(unpacked));
                String owner = StringUtil.decodeUtf8(Util.readShortBytes(unpacked));
                String ownerName = StringUtil.decodeUtf8(Util.readShortBytes(unpacked));
                FileEntry entry = new FileEntry();
                String name;
                byte[] nameBytes;
                // A missing name shows the localized MOSPACE text.
                if((nameBytes = Util.readBytes16(unpacked)) == null) {
                    name = LocalizedStrings.getString("MOSPACE");
                } else {
                    name = StringUtil.decodeUtf8(nameBytes);
                }

                // From source 2 every root entry is shown as the user's own directory.
                if(this.source == 2) {
                    owner = MORANGE.instance.username;
                }

                // The owner name falls back to the owner before that is turned into ".", so it keeps
                // the username rather than ".".
                if(StringUtil.isEmpty(ownerName)) {
                    ownerName = owner;
                }

                if(StringUtil.equalsIgnoreCase(owner, MORANGE.instance.username)) {
                    owner = ".";
                }

                if(StringUtil.isEmpty(path)) {
                    path = name;
                }

                entry.setString((byte) 0, path);
                entry.setString((byte) 1, name);
                entry.setByte((byte) 0, (byte) 1);
                entry.setString((byte) 3, owner);
                entry.setString((byte) 4, ownerName);
                this.entries.addElement(entry);
            }
        } else if(StringUtil.equalsIgnoreCase(this.command, "ls")) {
            InputStream unpackedStream = Util.readMaybePacked(stream);

            while(unpackedStream.available() > 0) {
                FileEntry entry = new FileEntry();
                entry.readFrom(unpackedStream);
                this.entries.addElement(entry);
            }
        } else if(!StringUtil.equalsIgnoreCase(this.command, "getPartial") && !StringUtil.equalsIgnoreCase(this.command, "getPartial -c") && !StringUtil.equalsIgnoreCase(this.command, "get -c")) {
            if(StringUtil.equalsIgnoreCase(this.command, "ln")) {
                this.mode = (byte)stream.read();
            }
        } else {
            this.mode = (byte)stream.read();
            if(this.mode == 0) {
                GrowableByteBuffer fileData = Util.readPacked(stream);
                this.entries.addElement(fileData);
            }
        }

    }

    /**
     * Each arg is written after the command. Null args send the command alone.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        Util.writeShortBytes(stream, StringUtil.toUtf8Bytes(this.command));
        if(this.args != null) {
            for(int i = 0; i < this.args.size(); ++i) {
                String arg = (String)this.args.elementAt(i);
                Util.writeBytes16(stream, StringUtil.toUtf8Bytes(arg));
            }
        }

    }

    static {
        statusNames = new String[]{
                LocalizedStrings.getString("DONE"),LocalizedStrings.getString("INVALID_FILE"),LocalizedStrings.getString("NOT_FOUND"),
                LocalizedStrings.getString("DENIED"),LocalizedStrings.getString("FAILED"),LocalizedStrings.getString("QUOTA_EXCEEDED")};
    }
}
