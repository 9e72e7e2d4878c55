/*
 * Detects the optional file connection API. One check reads its version property; the other loads
 * an implementation class by name and returns null on any failure.
 */
package unnamed;

public final class FileSupport {
    public static final boolean isFileApiAvailable() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static final FileManager createFileManager() {
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            return (FileManager)Class.forName("j.FCMgrImpl")
                    .newInstance();
        } catch (Throwable e) {
            return null;
        }
    }
}
