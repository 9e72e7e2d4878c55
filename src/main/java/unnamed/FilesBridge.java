/*
 * Connects a files interface to the FileBrowser singleton: start, stop and result events are
 * forwarded to it, and search data arriving as parallel lists is turned into FileEntry objects.
 * The instance registers itself with Registry when it is constructed.
 */
package unnamed;

import java.util.Vector;

public final class FilesBridge implements FilesInterface {

    public static FilesBridge instance;

    public FilesBridge() {
        Registry.register(this);
    }

    /**
     * Creates and registers the instance only on the first call; later calls do nothing.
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

    public final void onData(String title, Vector paths, Vector names, int[] sizes) {
        Vector result;

        // If the path and name lists differ in length, the whole result is dropped. sizes
        // needs at least paths.size() entries.
        if(paths.size() != names.size()) {
            return;
        }

        result = new Vector();

        // Each index i joins paths[i], names[i] and sizes[i] into one FileEntry, with string slot
        // 2 fixed to ".".
        for(int i=0; i<paths.size(); ++i) {
            FileEntry file = new FileEntry();
            file.setString((byte)2, ".");
            file.setString((byte)0, (String)paths.elementAt(i));
            file.setName((String)names.elementAt(i));
            file.setInt((byte)0, sizes[i]);
            result.addElement(file);
        }

        FileBrowser.getInstance().showSearchResults(title, result);
    }
}
