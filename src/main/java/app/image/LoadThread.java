package app.image;

import javax.microedition.lcdui.Displayable;

/**
 * Runs a subclass's load into the file FileBrowser.path + name + type, then shows screen if one is
 * given.
 */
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
        FileOutput output = null;

        // Collection runs both before and after the load.
        AppController.runGc(5);

        try
        {
            output = new FileOutput((new StringBuffer(String.valueOf(FileBrowser.path))).append(name).append(type).toString());
            load(output);
            // The file is closed before the screen changes, so its contents are complete when the
            // user returns.
            output.close();

            if(screen != null)
                AppController.display.setCurrent(screen);
        }
        catch(Throwable t)
        {
            // Any Throwable, errors included, ends here. The file is closed quietly and an alert
            // is shown, with message type 2 when there is a screen to return to and 5 when there
            // is none.
            try
            {
                if(output != null)
                    output.close();
            }
            catch(Exception e2)
            {
            }

            if(screen != null)
                AppController.display.setCurrent(new Alert(AppController.state.texts[6], AppController.state.texts[15], screen, 2));
            else
                AppController.display.setCurrent(new Alert(AppController.state.texts[6], AppController.state.texts[15], null, 5));
        }

        AppController.runGc(5);
    }

    protected abstract void load(FileOutput fileoutput)
    throws Throwable;
}
