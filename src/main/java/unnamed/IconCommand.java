/*
 * A Command that carries a data object and a kind that selects its icon. Kinds 1 and 2 show the ok
 * image, kinds 3 to 5 the cancel image, and any other kind the blank image. A label of "-" marks a
 * separator.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class IconCommand extends Command {
    public Object data;
    public int kind;

    public IconCommand(int kind, String label, int commandType, int priority, Object data) {
        super(label, commandType, priority);
        this.data = null;
        this.kind = 0;
        this.kind = kind;
        this.data = data;
    }

    public final Image getIcon() {
        switch(this.kind) {
            case 1:
            case 2:
                return Resources.getImage(Resources.okKey);
            case 3:
            case 4:
            case 5:
                return Resources.getImage(Resources.cancelKey);
            default:
                return Resources.blankImage;
        }
    }

    /**
     * A label of "-" marks a separator. Null gives false.
     */
    public static final boolean isSeparator(Command command) {
        return command != null && "-".equals(command.getLabel());
    }
}
