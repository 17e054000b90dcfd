/*
 * Builds a settings form whose fields show and edit rendering options held in static fields and in
 * AppMain, so the values persist from one form to the next. Each edit reaches itemStateChanged,
 * which picks the setting by the item's label prefix and writes it back at once. The OK command
 * shows a message screen and starts a PageRenderer thread with the current settings and the text
 * given to the constructor.
 */
package app.image;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/** 仕様設定画面 */
class SettingsForm2 extends Form
    implements CommandListener, ItemStateListener {
    /**
     * These settings are static so they persist between instances of the form. The constructor
     * dereferences title_, header_, footer_, prefix_, suffix_ and fontNames_, so all of them must
     * be set before it runs.
     */
    protected static int fontSize_;
    protected static String title_;
    protected static StringBuffer header_;
    protected static StringBuffer footer_;
    protected static StringBuffer prefix_;
    protected static StringBuffer suffix_;
    protected static Vector fontNames_;
    protected static int fontIndex_;

    /**
     * Text handed to the renderer unchanged when OK is chosen.
     */
    private String sourceText_;
    private Command okCommand_;

    protected SettingsForm2(String sourceText) {
        super(AppMain.state.texts[41]);
        sourceText_ = sourceText;

        // テキストの分量入力
        append(new TextField(
                AppMain.state.texts[43] + " ",
                AppMain.sizeBuffer.toString(), 7, TextField.EMAILADDR));

        // A one-option MULTIPLE group used as a checkbox; its selection mirrors AppMain.compress.
        ChoiceGroup choiceGroup
        = new ChoiceGroup(AppMain.state.texts[44], ChoiceGroup.MULTIPLE,
                          new String[]{" " + AppMain.state.texts[32]}, null);
        choiceGroup.setSelectedIndex(0, AppMain.compress);
        append(choiceGroup);

        // タブ使用方針の選択
        String[] items = new String[fontNames_.size()];
        // Copies the font names in Vector order, so a choice index equals a fontNames_ index.
        for (int i = 0; i < fontNames_.size(); i++) {
            items[i] = (String)fontNames_.elementAt(i);
        }

        choiceGroup = new ChoiceGroup(AppMain.state.texts[45], ChoiceGroup.EXCLUSIVE,
                                      items, null);
        // fontIndex_ must lie between 0 and fontNames_.size() - 1. ChoiceGroup.setSelectedIndex
        // throws IndexOutOfBoundsException for any other value.
        choiceGroup.setSelectedIndex(fontIndex_, true);
        append(choiceGroup);

        append(new TextField(AppMain.state.texts[46] + "\n"
                             + new String(new byte[]{32, 40, 56, 45, 51, 50, 41, 32}), fontSize_ +
                             "", 2, TextField.NUMERIC));

        append(new TextField(AppMain.state.texts[47] + AppMain.state.texts[61],
                             AppMain.backgroundColor.toString(), 11, TextField.EMAILADDR));
        // Items are appended in a fixed order: this color item sits at form position 5, and the
        // header, footer, prefix and suffix color items land at 8, 10, 12 and 14.
        append(AppMain.createColorItem(AppMain.backgroundColor));

        // 16文字を超えるタイトルは切り詰める
        if (title_.length() > 16) {
            // TextField rejects initial text longer than its maximum size, here 16, so the title
            // is cut first; a 20-character title keeps its first 16.
            title_ = title_.substring(0, 16);
        }
        append(new TextField(AppMain.state.texts[48] + " ", title_, 16,
                             TextField.EMAILADDR));

        append(new TextField(AppMain.state.texts[49] + AppMain.state.texts[61],
                             header_.toString(), 11, TextField.EMAILADDR));
        append(AppMain.createColorItem(header_));

        append(new TextField(AppMain.state.texts[50] + AppMain.state.texts[61],
                             footer_.toString(), 11, TextField.EMAILADDR));
        append(AppMain.createColorItem(footer_));

        append(new TextField(AppMain.state.texts[51] + AppMain.state.texts[61],
                             prefix_.toString(), 11, TextField.EMAILADDR));
        append(AppMain.createColorItem(prefix_));

        append(new TextField(AppMain.state.texts[52] + AppMain.state.texts[61],
                             suffix_.toString(), 11, TextField.EMAILADDR));
        append(AppMain.createColorItem(suffix_));

        // A BACK-type command labelled by texts[4]; commandAction treats it as the confirm action.
        okCommand_ = (new Command(AppMain.state.texts[4], Command.BACK, 1));

        setItemStateListener(this);
        addCommand(okCommand_);
        setCommandListener(this);
    }

    /**
     * Dispatch relies on each label starting with its texts entry; branches are tested in order,
     * so if one entry were a prefix of another the earlier branch would take both.
     */
    public void itemStateChanged(Item item) {
        if (item.getLabel().startsWith(AppMain.state.texts[43])) {
            // The last argument matches the form position of the color item appended after each
            // field (5, 8, 10, 12, 14); the size field has none and passes -1, so reordering the
            // appends means changing these numbers.
            AppMain.updateTextField(this, (TextField)item, AppMain.sizeBuffer, -1);

        } else if (item.getLabel().startsWith(AppMain.state.texts[44])) {
            AppMain.compress = ((ChoiceGroup)item).isSelected(0);

        } else if (item.getLabel().startsWith(AppMain.state.texts[45])) {
            // Stores the chosen font's position, which later goes into the renderer's font path.
            fontIndex_ = AppMain.getSelectedIndex(item);

        } else if (item.getLabel().startsWith(AppMain.state.texts[46])) {
            // The parsed number is written back so the field shows the value that fontSize_
            // actually holds.
            int ret = AppMain.parseItemValue(item);
            ((TextField)item).setString(ret + "");
            fontSize_ = ret;

        } else if (item.getLabel().startsWith(AppMain.state.texts[47])) {
            AppMain.updateTextField(this, (TextField)item, AppMain.backgroundColor, 5);

        } else if (item.getLabel().startsWith(AppMain.state.texts[48])) {
            title_ = ((TextField)item).getString();

            // 空のタイトルは既定値に戻す
            if (title_.length() == 0) {
                // An emptied title is replaced by a built-in default and shown in the field again.
                title_ = new String(new byte[]{83, 87, 70, 84, 101, 120, 116});
                ((TextField)item).setString(title_);
            }
        } else if (item.getLabel().startsWith(AppMain.state.texts[49])) {
            AppMain.updateTextField(this, (TextField)item, header_, 8);

        } else if (item.getLabel().startsWith(AppMain.state.texts[50])) {
            AppMain.updateTextField(this, (TextField)item, footer_, 10);
        } else if (item.getLabel().startsWith(AppMain.state.texts[51])) {
            AppMain.updateTextField(this, (TextField)item, prefix_, 12);
        } else if (item.getLabel().startsWith(AppMain.state.texts[52])) {
            AppMain.updateTextField(this, (TextField)item, suffix_, 14);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only the OK command is handled; the message screen is shown before the rendering thread
        // starts.
        if (command == okCommand_) {
            AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[14],
                                                 null, 0));

            AppMain.clampCellSize();

            // The font path is pathPrefix, then the font index in decimal, then SWF_EXT; index 2
            // puts "2" between them.
            Thread thread
            = new PageRenderer(AppMain.readSize(),
                    new StringBuffer(new String(AppMain.pathPrefix)).append(fontIndex_).append(new String(
                                FileBrowser.SWF_EXT)).toString(), fontSize_,
                    AppMain.parseRgb(AppMain.backgroundColor), title_,
                    AppMain.parseRgb(header_), AppMain.parseRgb(footer_),
                    AppMain.parseRgb(prefix_), AppMain.parseRgb(suffix_), sourceText_);
            // Rendering runs on its own thread, so commandAction returns at once.
            thread.start();
        }
    }
}
