/*
 * Static table from id to object: empty ids are ignored, the first object under an id stays, an
 * object already stored is not added again, and unknown ids give null.
 */
package unnamed;

import java.util.Hashtable;

public final class Registry {
    private static Hashtable entries = new Hashtable();

    private Registry() {}

    public static final void register(Named named) {
        if (StringUtil.isEmpty(named.getId())) { return; }
        if (!entries.contains(named) && !entries.containsKey(named.getId())) {
            entries.put(named.getId(), named);
        }
    }

    public static final Object get(String id) {
        return entries.get(id);
    }
}
