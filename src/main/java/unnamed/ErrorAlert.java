/*
 * An Alert of type ERROR with the localized ERROR title, the given message and no image.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ErrorAlert extends Alert {

    public ErrorAlert(String s) {
        super(
          LocalizedStrings.getString("ERROR"),
          s,
          null,
          AlertType.ERROR);
    }

}
