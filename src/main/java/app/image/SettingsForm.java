/*
 * Settings screen whose items are built from the localized strings in AppMain.state.texts and
 * bound to static settings elsewhere: a checkbox for SplashScreen.showOnStart, a choice for
 * GameState.language, a checkbox for FileBrowser.filterMedia, a choice for AppMain.jpegQuality and
 * a volume gauge for PlayerControl.volume. commandAction reads them back with get(0) to get(4), so
 * appending in another order would write values to the wrong settings. Either command then
 * replaces the screen with a new MainMenu2.
 */
package app.image;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

class SettingsForm extends Form implements CommandListener {
	/**
	 * Static images for the two language entries, read when a form is built; null values give
	 * entries without images.
	 */
	protected static Image onIcon, offIcon;
	private Command saveCommand, cancelCommand;
	
	protected SettingsForm() {
	    super(AppMain.state.texts[1]);

	    ChoiceGroup musicGroup = new ChoiceGroup(AppMain.state.texts[27], Choice.MULTIPLE, new String[] { " " + AppMain.state.texts[32] } , null);
	    musicGroup.setSelectedIndex(0, SplashScreen.showOnStart);
	    append(musicGroup);

	    ChoiceGroup g = new ChoiceGroup(AppMain.state.texts[28], Choice.EXCLUSIVE, new String[] { " " + AppMain.state.texts[29], " " + AppMain.state.texts[30] }, new Image[] { onIcon, offIcon });
	    // Choice index is zero-based while GameState.language counts from 1, so language 1 selects the
	    // first entry and language 2 the second.
	    g.setSelectedIndex(GameState.language - 1, true);
	    append(g);

	    musicGroup = new ChoiceGroup(AppMain.state.texts[31], Choice.MULTIPLE, new String[] { " " + AppMain.state.texts[32] }, null);
	    musicGroup.setSelectedIndex(0, FileBrowser.filterMedia);
	    append(musicGroup);
	    
	    g = new ChoiceGroup(AppMain.state.texts[69] + " " + AppMain.state.texts[58] + new String(new byte[] { 58 }), Choice.EXCLUSIVE, new String[] { " " + AppMain.state.texts[72], " " + AppMain.state.texts[73], " " + AppMain.state.texts[74] }, null);
	    // Maps quality 40, 60, 80 to choice index 0, 1, 2; commandAction applies the inverse
	    // mapping.
	    g.setSelectedIndex(AppMain.jpegQuality / 20 - 2, true);
	    append(g);

	    // The gauge runs 0 to 5 and starts at volume/20, e.g. volume 60 shows 3; saving multiplies
	    // back by 20, so a volume between steps is rounded down once saved.
	    append(new Gauge(AppMain.state.texts[82], true, 5, PlayerControl.volume / 20));

	    cancelCommand = new Command(AppMain.state.texts[5], Command.SCREEN, 1);
	    addCommand(cancelCommand);
	    // The save command has the BACK type, and cancel has the SCREEN type.
	    saveCommand = new Command(AppMain.state.texts[33], Command.BACK, 1);
	    addCommand(saveCommand);
	    setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable d) {
		if(cmd == saveCommand) {
			boolean newMusicEnabled = ((ChoiceGroup)get(0)).isSelected(0);
			int newLanguage = AppMain.getSelectedIndex(get(1)) + 1;
			boolean newSoundEnabled = ((ChoiceGroup)get(2)).isSelected(0);
			// Index 0, 1, 2 becomes quality (0+2)*20=40, 60 or 80.
			int newQuality = (AppMain.getSelectedIndex(get(3)) + 2) * 20;
			int newVolume = ((Gauge)get(4)).getValue() * 20;
			
			// Settings are written only if at least one differs from its current value.
			if (SplashScreen.showOnStart != newMusicEnabled || GameState.language != newLanguage || FileBrowser.filterMedia != newSoundEnabled || AppMain.jpegQuality != newQuality || PlayerControl.volume != newVolume) {
				SplashScreen.showOnStart = newMusicEnabled;
				// initState runs only when the language really changes, because it reinitialises
				// application state.
				if (GameState.language != newLanguage) {
					GameState.language = newLanguage;
					AppMain.initState();
				}
				FileBrowser.filterMedia = newSoundEnabled;
				AppMain.jpegQuality = newQuality;
				PlayerControl.volume = newVolume;
			}			
		}
		
		// Cancel also reaches this line, and it leaves every setting as it was.
		AppMain.display.setCurrent(new MainMenu2());
	}
}
