/*
 * Shows text on a canvas that scrolls by key, in one of two modes. With a null title it reads the
 * named file from FileBrowser.path on a background thread; otherwise it shows fileName itself as
 * the text under the given title. The constructor starts a thread that lays out the text with
 * TextLayout, makes the canvas current and then polls the last pressed key every 30 ms to scroll
 * or page. keyPressed and keyReleased only store the key code. commandAction sets finished to end
 * the polling loop before moving to another screen.
 */
package app.image;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

class Loader extends Canvas implements Runnable, CommandListener
{
    private String string;
    private String text;

    private boolean loading;
    /**
     * Written by commandAction on the UI thread and read by the polling thread, so it is volatile.
     */
    private volatile boolean finished;

    /**
     * Last pressed key code, 0 when no key is held; written by key events and read by run.
     */
    private volatile int key;

    private Command backCommand;
    private Command exitCommand;

    /**
     * May be null; exit then creates a new FileBrowser, and error messages use type 5.
     */
    private Displayable returnScreen;
    private Image image;
    private Graphics graphics;
    private TextLayout layout;
    /**
     * Confirmation form, built by readText only for large files; null otherwise.
     */
    private Form form;
    private Command openCommand;
    private Command closeCommand;


    protected Loader(String title, String fileName, Displayable screen)
    {
        returnScreen = screen;
        loading = false;

        if(title == null)
        {
            string = fileName;
            // loading stays true until the text is read and laid out, which lets the catch in run
            // tell a read failure from a later one.
            loading = true;

            // Drops the last four characters, so notes.txt gives the title notes.
            setTitle(fileName.substring(0, fileName.length() - 4));
            exitCommand = new Command(AppMain.state.texts[38], Command.BACK, 1);

            // The extra command exists only when SettingsForm2.fontNames_ is not empty.
            if(SettingsForm2.fontNames_.size() > 0)
            {
                backCommand = new Command(AppMain.state.texts[37] + " " + AppMain.state.texts[70], Command.SCREEN, 1);
                addCommand(backCommand);
            }
        }
        else
        {
            // In this mode the second argument is the text to show, not a file name.
            text = fileName;

            setTitle(title);
            exitCommand = new Command(AppMain.state.texts[4], Command.BACK, 1);
        }

        addCommand(exitCommand);
        setCommandListener(this);

        key = 0;
        // Off-screen image the size of the canvas; redraw paints into it and paint only copies it.
        image = Image.createImage(getWidth(), getHeight());
        graphics = image.getGraphics();
        finished = false;

        Thread thread = new Thread(this);
        thread.start();
    }
    public void paint(Graphics g)
    {
        g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
    }
    public void keyPressed(int keyCode)
    {
        key = keyCode;
    }
    public void keyReleased(int keyCode)
    {
        key = 0;
    }
    public void run()
    {
        try
        {
            // The file is read here on the worker thread, not in the constructor.
            if(loading)
                text = readText();

            // Lays the text out inside the canvas, 1 pixel in from each edge, with the current
            // font height passed as the last argument.
            layout = new TextLayout(1, 1, getWidth() - 1, getHeight() - 1, graphics, text, graphics.getFont().getHeight());
            redraw();

            // The canvas becomes current only once the text is ready.
            AppMain.display.setCurrent(this);
            loading = false;

            while(!finished)
            {
                // Scroll keys repeat every 30 ms while held, because key stays non-zero until it
                // is released.
                if(key != 0)
                {
                    boolean sleep = false;

                    // navigation keys or the digits 2, 8, 4 and 6
                    if(key == -1 || key == 50)
                    {
                        layout.scrollUp();
                    }
                    else if(key == -2 || key == 56)
                    {
                        layout.scrollDown();
                    }
                    else if(key == -3 || key == 52)
                    {
                        layout.pageUp();
                        sleep = true;
                    }
                    else if(key == -4 || key == 54)
                    {
                        sleep = true;
                        layout.pageDown();
                    }

                    redraw();

                    // page keys act once per press
                    if(sleep)
                    {
                        while(key != 0)
                            Thread.sleep(10);
                    }
                }

                Thread.sleep(30);
            }
        }
        catch(Throwable t)
        {
            int msgType = 2;

            if(returnScreen == null)
                msgType = 5;

            // If loading is still set, the read or the layout failed and texts[39] is shown; later
            // failures show texts[15].
            if(loading)
                AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[39], returnScreen, msgType));
            else
                AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[15], returnScreen, msgType));
        }
    }
    private String readText()
    throws Exception
    {
        FileInput input = new FileInput(FileBrowser.path + string);
        String s;

        // Large files with a non-empty SettingsForm2.fontNames_ get a confirmation form. It is only
        // built here and shown when backCommand is chosen.
        if(input.available() > 38912 && SettingsForm2.fontNames_.size() > 0)
        {
            form = new Form(AppMain.state.texts[9]);
            form.append(new ImageItem(AppMain.state.texts[40], MessageScreen.confirmIcon, 3, MessageScreen.iconText));

            openCommand = new Command(AppMain.state.texts[4], Command.BACK, 1);
            form.addCommand(openCommand);

            closeCommand = new Command(AppMain.state.texts[5], Command.SCREEN, 1);
            form.addCommand(closeCommand);

            form.setCommandListener(this);
        }

        try
        {
            // The input is closed in finally, even when reading throws.
            s = AppMain.readText(input);
        }
        finally
        {
            input.close();
        }

        return s;
    }
    private void redraw()
    {
        // Clears the whole off-screen image to white, draws the text in black, then asks for a
        // repaint that copies the image to the screen.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        graphics.setColor(0, 0, 0);
        layout.draw(graphics);
        repaint();
    }
    private void openTextList()
    {
        // title_ is set first, so it is in place when the new SettingsForm2 is constructed.
        SettingsForm2.title_ = getTitle();
        AppMain.display.setCurrent(new SettingsForm2(text));
    }
    private void exit()
    {
        if(returnScreen != null)
            AppMain.display.setCurrent(returnScreen);
        else
            new FileBrowser();
    }

    public void commandAction(Command command, Displayable screen)
    {
        if(screen == this)
        {
            // Any command on the canvas stops the polling loop before the command is identified.
            finished = true;

            if(command == exitCommand)
                exit();
            else if(command == backCommand)
            {
                // form exists only if readText built it for a large file; otherwise the text list
                // opens directly.
                if(form != null)
                    AppMain.display.setCurrent(form);
                else
                    openTextList();
            }
        }
        else if(screen == form)
        {
            // On the form, openCommand goes on to the text list and closeCommand leaves the
            // viewer; the polling loop already stopped when backCommand was chosen.
            if(command == openCommand)
                openTextList();
            else if(command == closeCommand)
                exit();
        }
    }
}
