/*
 * Supplies the files panel: getPanel returns the ContentView obtained from
 * FileBrowser.getInstance().
 */
package morange.component.files;

import unnamed.PanelProvider;
import unnamed.FileBrowser;
import unnamed.ContentView;

public class I implements PanelProvider {

	public ContentView getPanel() {
		return FileBrowser.getInstance();
	}
	
}
