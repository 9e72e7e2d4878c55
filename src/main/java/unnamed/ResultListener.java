/*
 * Receives results as a Vector, plus a separate completion signal.
 */
package unnamed;

import java.util.Vector;

public interface ResultListener {
    void handleResult(Vector result);

    void onFinished();
}
