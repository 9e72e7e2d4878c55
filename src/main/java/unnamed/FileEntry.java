/*
 * Describes a file, folder or share as values in SelectableItem's numbered slots: five strings,
 * two ints and one byte, whose lowest bit marks a folder. readFrom fills the slots from a stream
 * and passes the name through setName, which picks the icon by extension. compareByPriority orders
 * entries for a listing, and getIcon and getText choose what a row shows from the same slots.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FileEntry extends SelectableItem {
    private Image icon = Resources.squareImage16;

    public final byte stringCount() {
        return 5;
    }

    public final byte intCount() {
        return 2;
    }

    public final byte byteCount() {
        return 1;
    }

    /**
     * Classifies by the name in string slot 1: 1 for a text extension, 2 for an image extension,
     * otherwise 0.
     */
    public final int getType() {
        if (matchesExtension(getString((byte)1), ".txt|.doc|.ini|.log|.cpp|.h|.java|.html|.php|.asp|.jsp|.dsw|.dsp|")) {
            return 1;
        }
        if (matchesExtension(getString((byte)1), ".jpg|.jpeg|.bmp|.tif|.gif|.png")) {
            return 2;
        }
        return 0;
    }

    public final boolean isFolder() {
        if ((getByte((byte)0) & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Field order on the stream: string 0, the flag byte, int 1, int 0 (the size shown in column
     * 3), the name, then string 2. An exception is logged and leaves the later slots as they were.
     */
    public final void readFrom(InputStream stream) {
        try {
            setString((byte)0, StringUtil.decodeUtf8(Util.readShortBytes(stream)));
            setByte((byte)0, (byte)stream.read());
            setInt((byte)1, Util.readInt32(stream));
            setInt((byte)0, Util.readInt32(stream));
            setName(StringUtil.decodeUtf8(Util.readBytes16(stream)));
            setString((byte)2, StringUtil.decodeUtf8(Util.readShortBytes(stream)));
        } catch (Exception exception) {
            MORANGE.instance.logScreen.log(new StringBuffer().append("File.fromBytes: ").append(exception).toString());
        }
    }

    /**
     * Only the name is lowercased, so the listed extensions must be lowercase; 'Photo.JPG' matches
     * '.jpg'. A null or empty name never matches.
     */
    private static boolean matchesExtension(String name, String extensions) {
        if (StringUtil.isEmpty(name)) return false;
        DelimitedTokenizer tokenizer;
        for (tokenizer = new DelimitedTokenizer(extensions, "|");
             tokenizer.hasMoreElements();) {
            String potentialExtension = tokenizer.nextToken();
            if (name.toLowerCase().endsWith(potentialExtension)) return true;
        }

        return false;
    }

    /**
     * '.doc' is tested before the text list that also holds it, so such files get their own icon;
     * '.xls' appears in neither list. A null name throws on toLowerCase.
     */
    public final void setName(String name) {
        setString((byte)1, name);
        String lowerName = name.toLowerCase();
        if (lowerName.endsWith(".doc")) {
            // Microsoft Doc
            icon = Resources.getImage(IconTable.docIcon);
        } else if (lowerName.endsWith(".xls")) {
            // Microsoft Excel
            icon = Resources.getImage(IconTable.xlsIcon);
        } else if (matchesExtension(lowerName, ".txt|.doc|.ini|.log|.cpp|.h|.java|.html|.php|.asp|.jsp|.dsw|.dsp|")) {
            // text
            icon = Resources.getImage(IconTable.txtIcon);
        } else if (matchesExtension(lowerName, ".jpg|.jpeg|.bmp|.tif|.gif|.png")) {
            // image
            icon = Resources.getImage(IconTable.imgIcon);
        } else {
            icon = Resources.getImage(IconTable.unknownIcon);
        }
    }

    public final String getTypeLabel() {
        if (isFolder()) {
            return LocalizedStrings.getString("FOLDER");
        }
        return LocalizedStrings.getString("FILE");
    }

    /**
     * Returns 2 when the path is empty or has a slash or colon after its first character, as in
     * 'C:'; otherwise 1, including '/x', whose slash is at index 0.
     */
    public final byte getKind() {
        String path = getString((byte)0);
        if (StringUtil.isEmpty(path) || path.indexOf(47) > 0 || path.indexOf(58) > 0) {
            return 2;
        }
        return 1;
    }

    public final boolean isFile() {
        if (!isFolder()) return true;
        return false;
    }

    /**
     * A negative result puts this entry first. A '..' entry leads outright, then the self entry,
     * then the lower kind, then folders before files (flags 1 against 0 give -(1 - 0) = -1), and
     * last the name, compared without case.
     */
    public final int compareByPriority(SelectableItem entry) {
        if (getString((byte)1).equals("..")) return -1;
        FileEntry file = (FileEntry)entry;
        boolean isSelfA = isSelf();
        if (isSelfA != file.isSelf()) {
            if (isSelfA) return -1; else return 1;
        }
        byte kindA = getKind();
        byte kindB = file.getKind();
        if (kindA != kindB) { return kindA - kindB; }
        // folder priority
        byte dirA = getByte((byte)0);
        byte dirB = file.getByte((byte)0);
        if ((dirA & 1) != (dirB & 1)) { return -((dirA & 1) - (dirB & 1)); }
        return StringUtil.compareIgnoreCase(getString((byte)1), file.getString((byte)1));
    }

    public final boolean isSelf() {
        return StringUtil.equalsIgnoreCase(getString((byte)3), ".");
    }

    public final String getDisplayName() {
        if (isSelf()) {
            return LocalizedStrings.getString("YOURSELF");
        } else if (StringUtil.isEmpty(getString((byte)4))) {
            return StringUtil.nullToEmpty(getString((byte)3));
        }

        return getString((byte)4);
    }

    /**
     * An empty string slot 2 marks a top-level entry, shown with a computer, self or shared icon.
     * Otherwise '..' and folders get fixed icons, and files get the one setName chose.
     */
    public final Image getIcon() {
        if (StringUtil.isEmpty(getString((byte)2))) {
            if (getKind() == 2) {
                return Resources.getImage(IconTable.computerIcon);
            } else if (isSelf()) {
                return Resources.getImage(IconTable.mospaceIcon);
            } else {
                return Resources.getImage(IconTable.sharedIcon);
            }
        } else if (getString((byte)1).equals("..")) {
            return Resources.getImage(IconTable.parentIcon);
        } else if (isFolder()) {
            return Resources.getImage(IconTable.folderIcon);
        } else {
            return icon;
        }
    }

    public final int getBadgeCount(int position) {
        return 0;
    }

    public final boolean visit(SearchQuery query) {
        return true;
    }

    /**
     * Column 3 shows size / 1024 + 1 for a positive size: 1500 gives 2KB and 2048 gives 3KB. A
     * zero size stays 0KB, and folders show nothing.
     */
    public final String getText(int column) {
        if (column == 1) {
            return getString((byte)1);
        }
        if (column == 2) {
            if (isSelf()) {
                if (getKind() == 2) {
                    return LocalizedStrings.getString("YOUR_COMPUTER");
                } else {
                    return LocalizedStrings.getString("YOUR_MORANGE_SPACE");
                }
            } else {
                return new StringBuffer().append(LocalizedStrings.getString("SHARED_BY")).append(" ").append(getString((byte)4)).toString();
            }
        }
        if (column == 3) {
            // File sizes
            int size = getInt((byte)0);
            if (isFolder()) {
                return "";
            }
            return new StringBuffer().append(String.valueOf(size > 0 ? (size / 1024) + 1 : size)).append("KB").toString();
        } else {
            return "";
        }
    }

    /**
     * True only for the very same instance.
     */
    public final boolean handleAction(SelectableItem entry, int action) {
        if (this == entry) { return true; }
        return false;
    }
}
