/*
 * Supplies the contacts panel: getPanel returns the ContentView obtained from
 * ContactsScreen.getInstance().
 */
package morange.component.contact;

import unnamed.PanelProvider;
import unnamed.ContactsScreen;
import unnamed.ContentView;

public class I implements PanelProvider {

	public ContentView getPanel() {
		return ContactsScreen.getInstance();
	}
	
}
