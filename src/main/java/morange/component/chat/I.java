package morange.component.chat;

import unnamed.PanelProvider;
import unnamed.ChatAccountsList;
import unnamed.ItemSource;

public class I implements PanelProvider {

	public ItemSource getPanel() {
		return ChatAccountsList.getInstance();
	}
	
}
