package morange.component.files;

import unnamed.PanelProvider;
import unnamed.FileBrowser;
import unnamed.ItemSource;

public class I implements PanelProvider {

	public ItemSource getPanel() {
		return FileBrowser.getInstance();
	}
	
}
