/*
 * Supplies the chat panel: getPanel returns the ContentView obtained from
 * ChatAccountsList.getInstance().
 */
package morange.component.chat;

import unnamed.PanelProvider;
import unnamed.ChatAccountsList;
import unnamed.ContentView;

public class I implements PanelProvider {

	public ContentView getPanel() {
		return ChatAccountsList.getInstance();
	}
	
}
