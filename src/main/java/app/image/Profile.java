package app.image;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Settings form. Each field writes back to shared static state as it is edited.
 */
class Profile extends Form implements CommandListener, ItemStateListener {
	
	protected static StringBuffer primaryBuffer;
	protected static StringBuffer secondaryBuffer;
	protected static StringBuffer tertiaryBuffer;
	protected static StringBuffer quaternaryBuffer;
	
	private Command saveCommand;

	private String displayName;
	private String name;
	
	protected Profile(String name) {
		super(Main.state.strings[41]);
		
		this.name = name;
	
		// Fields are later told apart by label prefix in itemStateChanged, so each label must
		// start with a different string.
		TextField size = new TextField(Main.state.strings[43] + " ", Main.sizeBuffer.toString(), 7, TextField.EMAILADDR); 
		append(size);
		
		ChoiceGroup c = new ChoiceGroup(Main.state.strings[44], ChoiceGroup.MULTIPLE, new String[] {' ' + Main.state.strings[32]}, null);
		c.setSelectedIndex(0, Main.enabled);
		append(c);
	
		String[] images = new String[Board.vector.size()];
		for (int i = 0; i < Board.vector.size(); ++i) {
			images[i] = (String)Board.vector.elementAt(i);
		}
		
		ChoiceGroup must = new ChoiceGroup(Main.state.strings[45], ChoiceGroup.EXCLUSIVE, images, null);
		// Board.selectedIndex must be inside Board.vector, and the vector must not be empty.
		must.setSelectedIndex(Board.selectedIndex, true);
		append(must);
		
		TextField reps = new TextField(Main.state.strings[46] + '\n' + new String(new byte[] { ' ', '(','8','-','3','2',')',' '}), "" + Board.repeatCount, 2, TextField.NUMERIC); 
		append(reps);
		
		// Assumes name ends in a four-character extension and is at least four characters long.
		displayName = name.substring(0, name.length() - 4);
	
		if (displayName.length() > 10) {
			// A name that is too long is cut from the full name, extension included, to fit the
			// 10-character field.
			displayName = this.name.substring(0, 10);
		}
		
		TextField dn = new TextField(Main.state.strings[25] + " ", displayName, 10, TextField.EMAILADDR);
		append(dn);
		
		TextField color = new TextField(Main.state.strings[51] + Main.state.strings[61], primaryBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		Item palette = Main.createColorItem(primaryBuffer);
		append(palette);
		
		color = new TextField(Main.state.strings[47] + Main.state.strings[61], Main.pathBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		palette = Main.createColorItem(Main.pathBuffer);
		append(palette);
		
		color = new TextField(Main.state.strings[83] + Main.state.strings[61], secondaryBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		palette = Main.createColorItem(secondaryBuffer);
		append(palette);
		
		color = new TextField(Main.state.strings[84] + Main.state.strings[61], tertiaryBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		palette = Main.createColorItem(tertiaryBuffer);
		append(palette);
	
		color = new TextField(Main.state.strings[85] + Main.state.strings[61], quaternaryBuffer.toString(), 11, TextField.EMAILADDR);
		append(color);
		
		palette = Main.createColorItem(quaternaryBuffer);
		append(palette);
		
		setItemStateListener(this);
		
		saveCommand = new Command(Main.state.strings[4], Command.BACK, 1);
		addCommand(saveCommand);
		setCommandListener(this);
	}

	public void itemStateChanged(Item item) {
		
		// Checks follow the order of the form. A label that is a prefix of another one would catch
		// that item too.
		if (item.getLabel().startsWith(Main.state.strings[43])) {
		
			Main.updateTextField(this, (TextField)item, Main.sizeBuffer, -1);
		
		} else if (item.getLabel().startsWith(Main.state.strings[44])) {
			
			Main.enabled = ((ChoiceGroup) item).isSelected(0);
		
		} else if (item.getLabel().startsWith(Main.state.strings[45])) {
		
			Board.selectedIndex = Main.getSelectedIndex(item);
		
		} else if (item.getLabel().startsWith(Main.state.strings[46])) {
			
			
			// The parsed value is written back so the field shows what was stored.
			int n = Main.parseItemValue(item);
			((TextField) item).setString("" + n);
			Board.repeatCount = n;
			
		} else if (item.getLabel().startsWith(Main.state.strings[25])) {
		
			displayName = ((TextField) item).getString(); 
		
			// An empty name is replaced with a default so the export never gets a blank name.
			if (displayName.length() == 0) {
				
				displayName = new String( new byte[] {'S','W','F','S','o','u','n','d'});
				((TextField) item).setString(displayName);
			}
		} else if (item.getLabel().startsWith(Main.state.strings[51])) {
		
			Main.updateTextField(this, (TextField)item, primaryBuffer, 6);
			
		} else if (item.getLabel().startsWith(Main.state.strings[47])) {
			
			Main.updateTextField(this, (TextField)item, Main.pathBuffer, 8);
			
		} else if (item.getLabel().startsWith(Main.state.strings[83])) {
			
			Main.updateTextField(this, (TextField)item, secondaryBuffer, 10);
			
		} else if (item.getLabel().startsWith(Main.state.strings[84])) {
		
			Main.updateTextField(this, (TextField)item, tertiaryBuffer, 12);
			
		} else if (item.getLabel().startsWith(Main.state.strings[85])) {
		
			Main.updateTextField(this, (TextField)item, quaternaryBuffer, 14);
		}
	}
	
	public void commandAction(Command c, Displayable d) {

		if (c == saveCommand) {
			
			// The progress screen is shown before the background export starts.
			Main.display.setCurrent(new Sprite(Main.state.strings[9], Main.state.strings[14], null, 0));
			Main.clampCellSize();
			new ExportTask(name, 
					displayName, 
					Main.readSize(), 
					new StringBuffer(new String(Main.pathPrefix)).append(Board.selectedIndex).append(new String(FileStore.SWF_EXT)).toString(), 
					Board.repeatCount,
					Main.parseRgb(primaryBuffer),
					Main.parseRgb(Main.pathBuffer),
					Main.parseRgb(secondaryBuffer),
					Main.parseRgb(tertiaryBuffer),
					Main.parseRgb(quaternaryBuffer)).start();
		}
	}
}
