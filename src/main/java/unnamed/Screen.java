/*
 * A screen model holding a title, commands and form items in vectors, mirrored onto the single
 * shared ChatFormView navigator only while isShown() reports this model. show() records where to
 * return to and makes this model current, and back() returns there and clears the fields. Every
 * change to commands or items updates the vectors first, so the state is kept even while another
 * model is displayed.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Screen {

/** 对话框界面 */
public static final ChatFormView navigator = new ChatFormView(null);
	
/**
 * Holds a Displayable, a Screen, a BaseScreen or null; back() picks its route by which of these it
 * is.
 */
public Object previous;

public Vector commands = new Vector();

public Vector items = new Vector();

public String title = "";

public static final Command okCommand = new Command(LocalizedStrings.getString("OK"),Command.OK,1);
public static final Command cancelCommand = new Command(LocalizedStrings.getString("CANCEL"),Command.CANCEL,1);
public static final Command backCommand = new Command(LocalizedStrings.getString("BACK"),Command.BACK,1000);

public Screen(String title) {
	this.title = title;
}

/**
 * Cuts the text to the field's maximum size, since TextField.setString rejects longer text; e.g.
 * max 10 and 15 chars keeps the first 10. Null empties the field (MIDP allows null there; the
 * emulator's TextField.setString does not).
 */
public static final void setFieldText(TextField field,String value) {
	if(field == null) return;
	if(value == null) {
		field.setString("");
		return;
	}
	field.setString(value.length() > field.getMaxSize() ? value.substring(0,field.getMaxSize()) : value);
}

public final void addCommand(Command cmd) {
	
	// The vector check keeps commands unique; the navigator is updated only while this model is
	// displayed.
	if(commands.contains(cmd) == false) commands.addElement(cmd);
	
	if(isShown()) navigator.addCommand(cmd);
}

public final void removeCommand(Command cmd) {
	
	commands.removeElement(cmd);
	
	if(isShown()) navigator.removeCommand(cmd);
}

public final void addItem(Object obj) {
	
	// Only Strings and Items are accepted, and an object already present is ignored rather than
	// appended twice.
	if(obj instanceof String == false && obj instanceof Item == false) return;
	
	if(items.contains(obj) == true) return;
	
	items.addElement(obj);
	
	if(isShown() == true) {
		if(obj instanceof String) {
			navigator.append((String)obj);
		} else
		if(obj instanceof Item) {
			navigator.append((Item)obj);
		}
	}
}

public final void removeItem(int index) {
	
	if(index < 0 || index >= items.size()) return;
	items.removeElementAt(index);
	if(isShown() == true) {
		// Removal is by position in both the vector and the navigator, which keeps the two indexes
		// aligned; insertItem works the same way.
		navigator.delete(index);
	}
}

public final void clearFields() {

	for(int i = 0;i < items.size();i++) {
		Object obj = items.elementAt(i);
		if(obj instanceof TextField) {
			((TextField)obj).setString("");
		} else
		if(obj instanceof StringItem) {
			((StringItem)obj).setText(null);
		}
	}
}

public final Item getItem(int index) {
	// Returns null for an index out of range and for String entries, which are not Items.
	return index < 0 || index >= items.size() || items.elementAt(index) instanceof String ? null : (Item)items.elementAt(index);
}

public final void insertItem(int i,Item obj) {
	items.insertElementAt(obj,i);
	if(isShown() == true) {
		navigator.insert(i,obj);
	}
}

public final int getItemCount() {
	return items.size();
}

public final void setCommandListener(CommandListener cl) {
	
	if(isShown() == true) {
		navigator.setCommandListener(cl);
	}
}

public final void setTitle(String title) {
	this.title = title;
	if(isShown() == true) {
		navigator.setTitle(title);
	}
}

public final boolean isShown() {
	return navigator.isShowing(this);
}

public final boolean isActive() {
	return navigator.isShowingModel(this);
}

/**
 * If the navigator is already on display with another model, that model becomes previous so back()
 * returns to it within the same form.
 */
public void show() {
	
	Displayable current = MORANGE.instance.display.getCurrent();
	// 视图已经显示
	if(navigator == current) {
		// 但未显示本界面
		if(isShown() == false) {
			previous = navigator.model;
			navigator.setModel(this);
		}
	} else {
		
		previous = current;
		
		// When the game canvas is current, its current screen is stored instead, so back()
		// restores it through the BaseScreen branch.
		if(previous instanceof GameScreenCanvas) previous = BaseScreen.canvas.currentScreen;
		
		navigator.setModel(this);
		
		MORANGE.instance.display.setCurrent(navigator);
	}
}

public void back() {
	
	// With nothing recorded, back() falls back to the main menu.
	if(previous == null) MORANGE.instance.mainMenu.showScreenWith(null);
	else if(previous instanceof Displayable)
	{
		MORANGE.instance.display.setCurrent((Displayable)previous);
	}
	else if(previous instanceof Screen)
	{
		navigator.setModel((Screen)previous);
	}
	else if(previous instanceof BaseScreen)
	{
		BaseScreen.canvas.setScreen((BaseScreen)previous,0);
		MORANGE.instance.display.setCurrent(BaseScreen.canvas);
	}
	
	// previous is cleared, so a second back() without a new show() goes to the main menu, and text
	// fields and string items are emptied for the next show.
	previous = null;
	
	clearFields();
}

}
