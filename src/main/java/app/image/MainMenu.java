package app.image;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class MainMenu extends List implements CommandListener {

    protected static Image iconOn;
    protected static Image iconOff;
    protected static int index;
    private Command backCommand;

    protected MainMenu() {
        // Titles and items come from the shared text table by fixed index, so that table's order
        // must stay stable.
        super(AppController.state.texts[2], IMPLICIT);
        append(AppController.state.texts[34], iconOn);
        append(AppController.state.texts[35], HomeMenu.optionsIcon);
        append(AppController.state.texts[36], iconOff);
        // index is static, so the last selection is restored when a new menu is built.
        setSelectedIndex(index, true);
        backCommand = new Command(AppController.state.texts[10], Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // The selection is saved before the back check so it survives leaving the menu.
        index = getSelectedIndex();
        if (c == backCommand) {
            AppController.display.setCurrent(new HomeMenu());
            return;
        }
        switch (index) {
            case 0:
                // The message screen is shown first; the Loader receives this menu, presumably to
                // return to it.
                AppController.display.setCurrent(new MessageScreen(
                AppController.state.texts[9], AppController.state.texts[14]
                , null , 0));
                new Loader(AppController.state.texts[34], AppController.state.getTarget(), this);
                break;
            case 1:
                AppController.display.setCurrent(new Settings(this));
                break;
            case 2:
                AppController.display.setCurrent(new MessageScreen(
                AppController.state.texts[9], AppController.state.texts[42]
                , null , 0));
                // Option 2 runs in a Worker thread so the UI stays on the message screen while it
                // works.
                new Worker(this).start();
                break;
        }
    }
}
