/*
 * Runs a file-saving job on its own thread. It opens an output file named FileBrowser.path + name
 * + type, lets the subclass's load write into it, closes it and returns to screen. Any Throwable
 * from opening or loading closes the file quietly and shows an error message instead.
 */
package app.image;

import javax.microedition.lcdui.Displayable;

abstract class LoadThread extends Thread
{
    protected String name;
    protected String type;

    private Displayable screen;


    protected LoadThread(String name, String type, Displayable screen)
    {
        this.name = name;
        this.type = type;

        this.screen = screen;
    }
    public void run()
    {
        FileStream output = null;

        // runGc(5) is called both before and after the job, on the success path and the failure
        // path.
        AppMain.runGc(5);

        try
        {
            output = new FileStream((new StringBuffer(String.valueOf(FileBrowser.path))).append(name).append(type).toString());
            load(output);
            // The file is closed before the screen changes; a failure in close also lands in the
            // catch.
            output.close();

            if(screen != null)
                AppMain.display.setCurrent(screen);
        }
        catch(Throwable t)
        {
            try
            {
                // Close is tried again here, and its own failure is ignored so that the error
                // message is still shown.
                if(output != null)
                    output.close();
            }
            catch(Exception e2)
            {
            }

            // With a return screen the message gets that screen and type 2; without one it gets
            // null and type 5.
            if(screen != null)
                AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[15], screen, 2));
            else
                AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[15], null, 5));
        }

        AppMain.runGc(5);
    }

    protected abstract void load(FileStream output)
    throws Throwable;
}
