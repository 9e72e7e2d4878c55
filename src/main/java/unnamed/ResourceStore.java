/*
 * Named store keyed by Object: it creates resources from font, text and alignment, sets string,
 * byte or boolean values, returns images and removes or deletes items.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ResourceStore extends Named {

	public Object createResource(String font, String text, byte align,
			boolean widthFull, Object data);

	public void putString(Object key, String text);

	public Image getImage(Object key);

	public boolean isLoaded(Object key);

	public void putByte(Object key, byte value);

	public void putBoolean(Object key, boolean value);

	public void removeItem(Object object);

	public void deleteItem(Object object);

}
