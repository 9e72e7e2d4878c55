/*
 * Registers each static icon key with an image path under /files through Resources.put when the
 * class loads. The keys are plain Objects, so other code finds an image by the identity of one of
 * these fields, not by a name.
 */
package unnamed;

public final class IconTable extends Resources {
    public static Object appIcon = new Object();
    public static Object parentIcon = new Object();
    public static Object folderIcon = new Object();
    public static Object docIcon = new Object();
    public static Object xlsIcon = new Object();
    public static Object txtIcon = new Object();
    public static Object imgIcon = new Object();
    public static Object unknownIcon = new Object();
    public static Object mospaceIcon = new Object();
    public static Object sharedIcon = new Object();
    public static Object computerIcon = new Object();

    static {
        // An exception from any put is ignored and ends the block at that point, so keys listed
        // after the failing call stay unregistered.
        try {
            Resources.put(parentIcon, "/files/parent.png");
            Resources.put(folderIcon, "/files/folder.png");
            Resources.put(docIcon, "/files/doc.png");
            Resources.put(xlsIcon, "/files/xls.png");
            Resources.put(imgIcon, "/files/img.png");
            Resources.put(txtIcon, "/files/txt.png");
            Resources.put(unknownIcon, "/files/unknown.png");
            Resources.put(mospaceIcon, "/files/mospace.png");
            Resources.put(sharedIcon, "/files/shared.png");
            Resources.put(computerIcon, "/files/computer.png");
            Resources.put(appIcon, "/files/_icon.png");
        } catch (Exception ex) {
        }
    }
}
