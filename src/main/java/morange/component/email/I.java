/*
 * Supplies the email panel: getPanel returns the ContentView obtained from
 * EmailScreen.getInstance().
 */
package morange.component.email;

import unnamed.EmailScreen;
import unnamed.PanelProvider;
import unnamed.ContentView;

public class I implements PanelProvider {

	public ContentView getPanel() {
		return EmailScreen.getInstance();
	}
	
}
