package morange.component.contact;

import unnamed.PanelProvider;
import unnamed.ContactsScreen;
import unnamed.ItemSource;

public class I implements PanelProvider {

	public ItemSource getPanel() {
		return ContactsScreen.getInstance();
	}
	
}
