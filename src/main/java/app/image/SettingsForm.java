package app.image;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * Settings screen: builds one control per setting from the current globals, and on save writes
 * back only when at least one value differs.
 */
class SettingsForm extends Form implements CommandListener {
	protected static Image onIcon, offIcon;
	private Command saveCommand, cancelCommand;
	
	protected SettingsForm() {
	    super(AppController.state.strings[1]);

	    ChoiceGroup musicGroup = new ChoiceGroup(AppController.state.strings[27], Choice.MULTIPLE, new String[] { " " + AppController.state.strings[32] } , null);
	    musicGroup.setSelectedIndex(0, MainMenu.enabled);
	    append(musicGroup);

	    ChoiceGroup g = new ChoiceGroup(AppController.state.strings[28], Choice.EXCLUSIVE, new String[] { " " + AppController.state.strings[29], " " + AppController.state.strings[30] }, new Image[] { onIcon, offIcon });
	    // Choice index is zero-based while GameState.flag counts from 1, so flag 1 selects the
	    // first entry and flag 2 the second.
	    g.setSelectedIndex(GameState.flag - 1, true);
	    append(g);

	    musicGroup = new ChoiceGroup(AppController.state.strings[31], Choice.MULTIPLE, new String[] { " " + AppController.state.strings[32] }, null);
	    musicGroup.setSelectedIndex(0, FileBrowser.enabled);
	    append(musicGroup);
	    
	    g = new ChoiceGroup(AppController.state.strings[69] + " " + AppController.state.strings[58] + new String(new byte[] { 58 }), Choice.EXCLUSIVE, new String[] { " " + AppController.state.strings[72], " " + AppController.state.strings[73], " " + AppController.state.strings[74] }, null);
	    // Maps delay 40, 60, 80 to choice index 0, 1, 2; commandAction applies the inverse
	    // mapping.
	    g.setSelectedIndex(AppController.delay / 20 - 2, true);
	    append(g);

	    // Gauge steps 0..5 stand for volume in steps of 20, so a volume of 60 shows as 3.
	    append(new Gauge(AppController.state.strings[82], true, 5, PlayerControl.volume / 20));

	    cancelCommand = new Command(AppController.state.strings[5], Command.SCREEN, 1);
	    addCommand(cancelCommand);
	    saveCommand = new Command(AppController.state.strings[33], Command.BACK, 1);
	    addCommand(saveCommand);
	    setCommandListener(this);
	}
	
	/**
	 * Items are read back by position 0..4, so appending controls in a different order in the
	 * constructor breaks these casts and indexes.
	 */
	public void commandAction(Command cmd, Displayable d) {
		if(cmd == saveCommand) {
			boolean newMusicEnabled = ((ChoiceGroup)get(0)).isSelected(0);
			int newFlag = AppController.getSelectedIndex(get(1)) + 1;
			boolean newSoundEnabled = ((ChoiceGroup)get(2)).isSelected(0);
			// Index 0, 1, 2 becomes delay (0+2)*20=40, 60 or 80.
			int newDelay = (AppController.getSelectedIndex(get(3)) + 2) * 20;
			int newVolume = ((Gauge)get(4)).getValue() * 20;
			
			if (MainMenu.enabled != newMusicEnabled || GameState.flag != newFlag || FileBrowser.enabled != newSoundEnabled || AppController.delay != newDelay || PlayerControl.volume != newVolume) {
				MainMenu.enabled = newMusicEnabled;
				// initState runs only when the flag really changes, because it reinitialises
				// application state.
				if (GameState.flag != newFlag) {
					GameState.flag = newFlag;
					AppController.initState();
				}
				FileBrowser.enabled = newSoundEnabled;
				AppController.delay = newDelay;
				PlayerControl.volume = newVolume;
			}			
		}
		
		// Both save and cancel return to the menu.
		AppController.display.setCurrent(new MainMenu2());
	}
}
