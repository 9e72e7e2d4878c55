package unnamed;

import java.util.Vector;

/**
 * Registers itself on construction and forwards network start, stop, result and search data to the
 * FileBrowser singleton.
 */
public final class FilesBridge implements FilesInterface {

    public static FilesBridge instance;

    public FilesBridge() {
        Registry.register(this);
    }

    /**
     * Only the first call creates and registers an instance; later calls do nothing.
     */
    public static final void init() {

        if(FilesBridge.instance != null) {
            return;
        }

        FilesBridge.instance = new FilesBridge();
    }

    public final String getId() {
        return "FilesInterface";
    }

    public final void onStart() {
        FileBrowser.getInstance().reloadRoot();
    }

    public final void onStop() {
        FileBrowser.getInstance().removeRemoteEntries();
    }

    public final void onResult(ItemCallback callback) {
        FileBrowser.getInstance().handle(callback);
    }

    public final void onData(String dir, Vector search, Vector ext, int[] fileSize) {
        Vector result;

        // If the name and extension lists differ in length, the whole result is dropped. fileSize
        // needs at least search.size() entries.
        if(search.size() != ext.size()) {
            return;
        }

        result = new Vector();

        for(int i=0; i<search.size(); ++i) {
            FileEntry file = new FileEntry();
            file.setString((byte)2, ".");
            file.setString((byte)0, (String)search.elementAt(i));
            file.setName((String)ext.elementAt(i));
            file.setInt((byte)0, fileSize[i]);
            result.addElement(file);
        }

        FileBrowser.getInstance().showSearchResults(dir, result);
    }
}
