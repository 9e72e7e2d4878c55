/*
 * Reports PIM availability from its system property; createImporter loads the PIM class first, so
 * any failure yields null, then creates the importer reflectively.
 */
package unnamed;

public final class PimSupport {
    public static final boolean isSupported() {
        if (System.getProperty("microedition.pim.version") != null) {
            return true;
        }
        return false;
    }

    public static final ContactImporter createImporter() {
        try {
            Class.forName("javax.microedition.pim.PIM");
            return (ContactImporter)Class.forName("j.PIMMgrImpl").newInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
