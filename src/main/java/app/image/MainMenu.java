/*
 * Shows a three-entry menu. Back returns to MainMenu2. The first entry shows a message and
 * constructs a Loader with the help text. The second opens Settings. The third shows a message and
 * starts a Worker thread. The last selection is kept in a static field, so a newly built menu
 * reopens on it.
 */
package app.image;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class MainMenu extends List implements CommandListener {

    protected static Image iconOn;
    protected static Image iconOff;
    /**
     * Shared by all instances. It must stay between 0 and 2, or setSelectedIndex in the
     * constructor throws.
     */
    protected static int index;
    private Command backCommand;

    protected MainMenu() {
        super(AppMain.state.texts[2], IMPLICIT);
        append(AppMain.state.texts[34], iconOn);
        append(AppMain.state.texts[35], MainMenu2.iconSecond);
        append(AppMain.state.texts[36], iconOff);
        setSelectedIndex(index, true);
        backCommand = new Command(AppMain.state.texts[10], Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Saved before the Back check, so leaving with Back still records which entry was
        // selected.
        index = getSelectedIndex();
        if (c == backCommand) {
            AppMain.display.setCurrent(new MainMenu2());
            return;
        }
        switch (index) {
            case 0:
                AppMain.display.setCurrent(new MessageScreen(
                AppMain.state.texts[9], AppMain.state.texts[14]
                , null , 0));
                new Loader(AppMain.state.texts[34], AppMain.state.getHelpText(), this);
                break;
            case 1:
                AppMain.display.setCurrent(new Settings(this));
                break;
            case 2:
                AppMain.display.setCurrent(new MessageScreen(
                AppMain.state.texts[9], AppMain.state.texts[42]
                , null , 0));
                new Worker(this).start();
                break;
        }
    }
}
