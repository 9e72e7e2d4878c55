package unnamed;

import java.util.Vector;

/**
 * Receiver of one result passed to onResult.
 */
public interface ResultCallback extends Named {

    /** Handles a result made of four strings, a vector of entries and an attached object. */
    public void onResult(String contactRecordId, String photoInfo, String audioInfo, String textInfo, Vector locations, Object callback);
}
