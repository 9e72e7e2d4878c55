package unnamed;

import java.util.Vector;

/**
 * Receives start, stop, result and data events, and is also Named.
 */
public interface NetworkListener extends Named {
    public abstract void onStart();

    public abstract void onStop();

    public abstract void onResult(ItemCallback itemCallback);

    public void onData(String string, Vector paramVector1, Vector paramVector2, int[] paramArrayOfInt);
}
