/*
 * Gives access to a ContentView panel through a single getter.
 */
package unnamed;

public interface PanelProvider {

	ContentView getPanel();

}
