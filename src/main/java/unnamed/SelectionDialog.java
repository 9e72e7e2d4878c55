/*
 * List dialog that lets the user pick one item, or several in selection mode, and reports back to
 * a ResultListener. OK, or choosing an item, collects the choice, leaves the screen, and passes
 * the choice to handleResult. Back leaves the screen and calls onFinished. Either way the owner is
 * dropped and the list cleared, so an instance serves a single answer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SelectionDialog extends ItemListScreen {
    private Command okCommand;
    /**
     * Receives exactly one of handleResult or onFinished.
     */
    private ResultListener owner;
    /**
     * The items chosen by the last submission.
     */
    public Vector selected;

    public SelectionDialog(ResultListener owner, String title, int rowType, Vector items, boolean noBack, boolean multiSelect) {
        super(title, rowType, 0, -1);
        this.owner = owner;
        // OK gets a priority number one lower than Back, which in MIDP ranks it as more important.
        this.okCommand = new Command(LocalizedStrings.getString("OK"), Command.SCREEN, this.backCommand.getPriority() - 1);
        // New, Default and Delete are dropped, so the list offers only selection and OK.
        this.newCommand = null;
        this.defaultCommand = null;
        this.deleteCommand = null;
        // noBack removes Back; multiSelect opens the list directly in selection mode.
        if (noBack)
            this.backCommand = null;
        // Each element must be a SelectableItem, or the cast fails.
        for (int i = 0; i < items.size(); i++)
            this.addItem((SelectableItem) items.elementAt(i));
        if (multiSelect)
            this.enterSelectionMode();
    }

    /**
     * On every mode change, OK is kept and Delete removed.
     */
    public final void onModeChanged(boolean b) {
        this.removeCommand(this.deleteCommand);
        this.addCommand(this.okCommand);
    }

    private void submitSelection() {
        this.selected = new Vector();
        // In selection mode, all checked items are gathered and the mode is left; otherwise the
        // single highlighted item is taken.
        if (this.inSelectionMode) {
            for (int i = 0; i < this.allItems.size(); i++) {
                SelectableItem selectableItem;
                if ((selectableItem = (SelectableItem) this.allItems.elementAt(i)) != null && selectableItem.selected)
                    this.selected.addElement(selectableItem);
            }
            this.exitSelectionMode();
        } else {
            this.selected.addElement(this.getSelectedItem());
        }
        // Calling super.goBack directly leaves the screen without going through this class's
        // goBack, so onFinished is not sent after a result.
        super.goBack();
        this.owner.handleResult(this.selected);
        this.owner = null;
        this.clearItems();
    }

    /**
     * Cancel path: the owner learns the dialog finished with no result.
     */
    public final void goBack() {
        super.goBack();
        this.owner.onFinished();
        this.owner = null;
        this.clearItems();
    }

    public final boolean handleCommand(Command command, Displayable displayable) {
        // Only OK is handled here; other commands are reported as unhandled.
        boolean handleCommand = false;
        if (command == this.okCommand) {
            this.submitSelection();
            handleCommand = true;
        }
        return handleCommand;
    }

    public final void onItemUpdated(final SelectableItem selectableItem, final boolean b) {
    }

    /**
     * Picking an item submits immediately, the same as pressing OK.
     */
    public final void onItemSelected(final SelectableItem selectableItem) {
        this.submitSelection();
    }

    public final void onNewItem() {
    }
}
