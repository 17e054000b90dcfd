package app.image;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Plays the sounds of an opened SWF file one at a time on the player screen, from the entry
 * selected in its sound list (4/6 move between them).
 */
class PageMenu extends Layout implements CommandListener {

    private ExportListScreen owner;

    protected PageMenu(ExportListScreen owner) {
        super(owner.groupList.getString(owner.groupList.getSelectedIndex()), owner.groupList, owner.groupList.size(),
                owner.groupList.getSelectedIndex(), false);
        setCommandListener(this);
        // Set last: performLoad, already running on Layout's thread, waits for it.
        this.owner = owner;
    }

    /**
     * Makes the sound a playable file (MP3 for MP3 sounds, else WAV) and a player for it.
     */
    protected void performLoad() throws Exception {
        // The constructor sets owner only after Layout has started this load, so a null owner here
        // only means it is not set yet.
        while (owner == null) {
            sleepFor(frameDelay);
        }
        title = owner.groupList.getString(index);
        // The list entry ends with the character id after its last space (char 32); that id keys
        // owner.entries.
        SampleSource sound = (SampleSource) owner.entries.get(new Integer(Integer.parseInt(title.substring(title.lastIndexOf(32) + 1))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SampleCodec.write(sound, out);
        // Format 2 plays as audio/mpeg; every other format is given the WAV type.
        player = new PlayerControl(out.toByteArray(), new String(sound.getFormat() == 2
                ? new byte[] {'a', 'u', 'd', 'i', 'o', '/', 'm', 'p', 'e', 'g'}
                : new byte[] {'a', 'u', 'd', 'i', 'o', '/', 'x', '-', 'w', 'a', 'v'}));
    }

    public void commandAction(Command c, Displayable d) {
        // Any command closes the player before the sound list is shown again.
        close();
        AppMain.display.setCurrent(owner.groupList);
    }
}
