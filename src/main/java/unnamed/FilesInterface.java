/*
 * Callback contract for a file-listing source: start and stop notifications, a result delivered as
 * an ItemCallback, and a titled listing given as id and name vectors with an int array of sizes.
 */
package unnamed;

import java.util.Vector;

public interface FilesInterface extends Named {
    public abstract void onStart();

    public abstract void onStop();

    public abstract void onResult(ItemCallback itemCallback);

    public void onData(String title, Vector ids, Vector names, int[] sizes);
}
