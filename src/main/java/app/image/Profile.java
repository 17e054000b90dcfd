/*
 * Builds a settings form for one export: output size, a compression switch, a font chosen from
 * SettingsForm2.fontNames_, a font size, a display name and five colours. Each colour is shown as
 * a text field plus a palette item. Every edit is written at once into shared static state in
 * AppMain, SettingsForm2 or the static buffers here, so the values outlive the form. The save
 * command shows a message screen and starts an ExportTask with values read back from that shared
 * state.
 */
package app.image;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

class Profile extends Form implements CommandListener, ItemStateListener {
	
	/**
	 * Colour buffers shared with the export. All four must be set before a form is built, because
	 * the constructor reads each one.
	 */
	protected static StringBuffer primaryBuffer;
	protected static StringBuffer secondaryBuffer;
	protected static StringBuffer tertiaryBuffer;
	protected static StringBuffer quaternaryBuffer;
	
	private Command saveCommand;

	private String displayName;
	private String name;
	
	protected Profile(String name) {
		super(AppMain.state.texts[41]);
		
		this.name = name;
	
		// Shows AppMain.sizeBuffer and accepts at most 7 characters.
		TextField size = new TextField(AppMain.state.texts[43] + " ", AppMain.sizeBuffer.toString(), 7, TextField.EMAILADDR); 
		append(size);
		
		ChoiceGroup c = new ChoiceGroup(AppMain.state.texts[44], ChoiceGroup.MULTIPLE, new String[] {' ' + AppMain.state.texts[32]}, null);
		c.setSelectedIndex(0, AppMain.compress);
		append(c);
	
		String[] images = new String[SettingsForm2.fontNames_.size()];
		for (int i = 0; i < SettingsForm2.fontNames_.size(); ++i) {
			images[i] = (String)SettingsForm2.fontNames_.elementAt(i);
		}
		
		ChoiceGroup must = new ChoiceGroup(AppMain.state.texts[45], ChoiceGroup.EXCLUSIVE, images, null);
		// SettingsForm2.fontIndex_ must be inside SettingsForm2.fontNames_, and the list must not be
		// empty.
		must.setSelectedIndex(SettingsForm2.fontIndex_, true);
		append(must);
		
		TextField reps = new TextField(AppMain.state.texts[46] + '\n' + new String(new byte[] { ' ', '(','8','-','3','2',')',' '}), "" + SettingsForm2.fontSize_, 2, TextField.NUMERIC); 
		append(reps);
		
		// name must have at least four characters, and the last four are dropped. A stem longer
		// than 10 is replaced by the first 10 characters of name, which are the same characters as
		// the stem's first 10.
		displayName = name.substring(0, name.length() - 4);
	
		if (displayName.length() > 10) {
			displayName = this.name.substring(0, 10);
		}
		
		TextField dn = new TextField(AppMain.state.texts[25] + " ", displayName, 10, TextField.EMAILADDR);
		append(dn);
		
		TextField color = new TextField(AppMain.state.texts[51] + AppMain.state.texts[61], primaryBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		Item palette = AppMain.createColorItem(primaryBuffer);
		append(palette);
		
		color = new TextField(AppMain.state.texts[47] + AppMain.state.texts[61], AppMain.backgroundColor.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		palette = AppMain.createColorItem(AppMain.backgroundColor);
		append(palette);
		
		color = new TextField(AppMain.state.texts[83] + AppMain.state.texts[61], secondaryBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		palette = AppMain.createColorItem(secondaryBuffer);
		append(palette);
		
		color = new TextField(AppMain.state.texts[84] + AppMain.state.texts[61], tertiaryBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		palette = AppMain.createColorItem(tertiaryBuffer);
		append(palette);
	
		color = new TextField(AppMain.state.texts[85] + AppMain.state.texts[61], quaternaryBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		palette = AppMain.createColorItem(quaternaryBuffer);
		append(palette);
		
		setItemStateListener(this);
		
		saveCommand = new Command(AppMain.state.texts[4], Command.BACK, 1);
		addCommand(saveCommand);
		setCommandListener(this);
	}

	/**
	 * Items are told apart by how their label starts, so the order of these tests matters if one
	 * label text begins with another. Each match writes the new value straight into shared state.
	 */
	public void itemStateChanged(Item item) {
		
		if (item.getLabel().startsWith(AppMain.state.texts[43])) {
		
			AppMain.updateTextField(this, (TextField)item, AppMain.sizeBuffer, -1);
		
		} else if (item.getLabel().startsWith(AppMain.state.texts[44])) {
			
			AppMain.compress = ((ChoiceGroup) item).isSelected(0);
		
		} else if (item.getLabel().startsWith(AppMain.state.texts[45])) {
		
			SettingsForm2.fontIndex_ = AppMain.getSelectedIndex(item);
		
		} else if (item.getLabel().startsWith(AppMain.state.texts[46])) {
			
			
			// The parsed number is written back so that the field always shows the value that was
			// stored.
			int n = AppMain.parseItemValue(item);
			((TextField) item).setString("" + n);
			SettingsForm2.fontSize_ = n;
			
		} else if (item.getLabel().startsWith(AppMain.state.texts[25])) {
		
			displayName = ((TextField) item).getString(); 
		
			// An empty display name is replaced by a fixed default, which is also put back into
			// the field.
			if (displayName.length() == 0) {
				
				displayName = new String( new byte[] {'S','W','F','S','o','u','n','d'});
				((TextField) item).setString(displayName);
			}
		} else if (item.getLabel().startsWith(AppMain.state.texts[51])) {
		
			// Each colour field updates its own buffer. The trailing number differs per field and
			// is passed through unchanged.
			AppMain.updateTextField(this, (TextField)item, primaryBuffer, 6);
			
		} else if (item.getLabel().startsWith(AppMain.state.texts[47])) {
			
			AppMain.updateTextField(this, (TextField)item, AppMain.backgroundColor, 8);
			
		} else if (item.getLabel().startsWith(AppMain.state.texts[83])) {
			
			AppMain.updateTextField(this, (TextField)item, secondaryBuffer, 10);
			
		} else if (item.getLabel().startsWith(AppMain.state.texts[84])) {
		
			AppMain.updateTextField(this, (TextField)item, tertiaryBuffer, 12);
			
		} else if (item.getLabel().startsWith(AppMain.state.texts[85])) {
		
			AppMain.updateTextField(this, (TextField)item, quaternaryBuffer, 14);
		}
	}
	
	public void commandAction(Command c, Displayable d) {

		// The message screen replaces the form and is given no return screen.
		if (c == saveCommand) {
			
			AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[14], null, 0));
			// clampCellSize runs first, before any value is read for the task.
			AppMain.clampCellSize();
			// The font path joins AppMain.pathPrefix, the chosen font index and
			// FileBrowser.SWF_EXT. The colours are passed as parsed RGB values, with the
			// background second.
			new ExportTask(name, 
					displayName, 
					AppMain.readSize(), 
					new StringBuffer(new String(AppMain.pathPrefix)).append(SettingsForm2.fontIndex_).append(new String(FileBrowser.SWF_EXT)).toString(), 
					SettingsForm2.fontSize_,
					AppMain.parseRgb(primaryBuffer),
					AppMain.parseRgb(AppMain.backgroundColor),
					AppMain.parseRgb(secondaryBuffer),
					AppMain.parseRgb(tertiaryBuffer),
					AppMain.parseRgb(quaternaryBuffer)).start();
		}
	}
}
