package morange.component.email;

import unnamed.EmailScreen;
import unnamed.PanelProvider;
import unnamed.ItemSource;

public class I implements PanelProvider {

	public ItemSource getPanel() {
		return EmailScreen.getInstance();
	}
	
}
