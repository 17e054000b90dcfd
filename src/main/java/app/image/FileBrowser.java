/*
 * Lets the user browse the device file system: it lists either the roots or one directory in an
 * LCDUI List, and runs info, delete and rename on a worker thread. commandAction handles every
 * command. It records the highlighted entry, sets name, newName and pendingTask, and calls
 * startTask, which starts a thread that runs run. run then dispatches on pendingTask: 0 lists, 1
 * shows info, 2 deletes and 3 renames. A successful delete or rename ends by starting a listing
 * task, so the list is rebuilt from the file system. path, stack and selectedName are static, so a
 * new instance reopens the last directory and tries to reselect the last entry.
 */
package app.image;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

class FileBrowser
    implements Runnable, CommandListener
{

    /**
     * Each extension table is turned into a String with new String(byte[]) at every comparison.
     * Names are lowercased before comparing.
     */
    protected static final byte SWF_EXT[] = {
        46, 115, 119, 102
    };
    protected static final byte BMP_EXT[] = {
        46, 98, 109, 112
    };
    protected static final byte PNG_EXT[] = {
        46, 112, 110, 103
    };
    protected static final byte JPG_EXT[] = {
        46, 106, 112, 103
    };
    protected static final byte GIF_EXT[] = {
        46, 103, 105, 102
    };
    protected static final byte MP3_EXT[] = {
        46, 109, 112, 51
    };
    protected static final byte AAC_EXT[] = {
        46, 97, 97, 99
    };
    protected static final byte WAV_EXT[] = {
        46, 119, 97, 118
    };
    protected static final byte AMR_EXT[] = {
        46, 97, 109, 114
    };
    protected static final byte MID_EXT[] = {
        46, 109, 105, 100
    };
    protected static final byte MMF_EXT[] = {
        46, 109, 109, 102
    };
    protected static final byte TXT_EXT[] = {
        46, 116, 120, 116
    };
    protected static final byte ZIP_EXT[] = {
        46, 122, 105, 112
    };
    protected static final byte RAW_EXT[] = {
        46, 114, 97, 119
    };
    protected static Image rootIcon;
    protected static Image parentIcon;
    protected static Image folderIcon;
    protected static Image swfIcon;
    protected static Image imageIcon;
    protected static Image audioIcon;
    protected static Image textIcon;
    protected static Image zipIcon;
    protected static Image fileIcon;
    /**
     * Current directory, relative to AppMain.FILE_URL. Empty means the root list is shown.
     * Otherwise it ends with a directory name taken from the list, which ends in "/".
     */
    protected static String path;
    /**
     * Integer selection indices pushed when entering a directory and popped when going up, so the
     * parent reopens on the entry that was entered.
     */
    protected static Stack stack;
    /**
     * When true, loadDirectory keeps only files whose names end in one of the extension tables;
     * directories are always kept.
     */
    protected static boolean filterMedia;
    /**
     * Read only on an instance's first listing, to pick the initial selection. renameFile sets it
     * to the new name.
     */
    protected static String selectedName;
    private List fileList;
    private Command menuCommand;
    private Command upCommand;
    private Command infoCommand;
    private Command deleteCommand;
    private Command renameCommand;
    private Form confirmForm;
    private Command cancelCommand;
    private Command confirmCommand;
    private Form renameForm;
    private Command saveCommand;
    private int selectedIndex;
    /**
     * 0 lists, 1 shows info, 2 deletes and 3 renames; run sets it to -1 when it finishes.
     */
    private int pendingTask;
    /**
     * Full path from path for info and delete, but the bare entry name for rename, because the
     * rename task prepends path itself.
     */
    private String name;
    private String newName;
    private boolean initialSelectionDone;

    /**
     * The delete confirmation form is built once and reused; the first listing then starts on a
     * worker thread.
     */
    protected FileBrowser()
    {
        AppMain.runGc(5);
        confirmForm = new Form(AppMain.state.texts[12]);
        confirmForm.append(new ImageItem(AppMain.state.texts[22], MessageScreen.confirmIcon, ImageItem.LAYOUT_CENTER, MessageScreen.iconText));
        cancelCommand = new Command(AppMain.state.texts[23], Command.SCREEN, 1);
        confirmForm.addCommand(cancelCommand);
        confirmCommand = new Command(AppMain.state.texts[24], Command.BACK, 1);
        confirmForm.addCommand(confirmCommand);
        confirmForm.setCommandListener(this);
        selectedIndex = 0;
        startTask(0);
    }

    /**
     * Every call starts a new thread, so file access never runs on the thread that delivered the
     * command.
     */
    private void startTask(int i)
    {
        pendingTask = i;
        (new Thread(this)).start();
    }

    public void run()
    {
        if(pendingTask != 0)
        {
            // Shows a progress message while the task runs; each outcome below replaces it with
            // another screen.
            AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[14], null, 0));
            try
            {
                if(pendingTask == 1)
                {
                    // Any connection, size or rename failure in the three tasks lands in the catch
                    // below, which shows an error and returns to fileList.
                    FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(new String(AppMain.FILE_URL)).append(name).toString());
                    String s;
                    int j;
                    long totalSize;
                    long freeSize;
                    try
                    {
                        // Directories are recognised by the trailing "/". directorySize(true)
                        // includes subdirectories; both sizes are cast to int.
                        if(name.endsWith("/"))
                        {
                            s = AppMain.state.texts[16];
                            j = (int)fileconnection.directorySize(true);
                        } else
                        {
                            s = AppMain.state.texts[17];
                            j = (int)fileconnection.fileSize();
                        }
                        totalSize = fileconnection.totalSize();
                        freeSize = fileconnection.availableSize();
                    }
                    finally
                    {
                        // The finally block closes the connection even when a size call throws.
                        fileconnection.close();
                    }
                    StringBuffer stringbuffer = new StringBuffer();
                    String s1 = "\n";
                    // The message has five lines: the kind and name, then the size, a heading,
                    // then total and free space on the file system, all separated by newlines.
                    stringbuffer.append((new StringBuffer()).append(s1).append(s).append(" ").append(name).append(s1).toString());
                    stringbuffer.append((new StringBuffer()).append(AppMain.state.texts[26]).append(" ").append(j).append(" ").append(AppMain.state.texts[18]).append(s1).toString());
                    stringbuffer.append((new StringBuffer()).append(s1).append(AppMain.state.texts[19]).append(s1).toString());
                    stringbuffer.append((new StringBuffer()).append(AppMain.state.texts[20]).append(" ").append(totalSize).append(" ").append(AppMain.state.texts[18]).append(s1).toString());
                    stringbuffer.append((new StringBuffer()).append(AppMain.state.texts[21]).append(" ").append(freeSize).append(" ").append(AppMain.state.texts[18]).append(s1).toString());
                    AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[11], stringbuffer.toString(), fileList, -1));
                } else
                {
                    if(pendingTask == 2)
                    {
                        deleteFile(name);
                        // If the deleted entry was the last one, the selection moves up one so it
                        // stays inside the shorter list. Example: with 5 entries and selectedIndex
                        // 4, it becomes 3.
                        if(selectedIndex == fileList.size() - 1)
                            selectedIndex--;
                        startTask(0);
                        // Returning skips the reset at the end of run, so this thread does not
                        // overwrite pendingTask after startTask(0) has set it for the new thread.
                        return;
                    }
                    if(pendingTask == 3)
                    {
                        // rename takes only the new name; newName is then cleared for the next
                        // rename.
                        renameFile((new StringBuffer()).append(path).append(name).toString(), newName);
                        newName = new String();
                        startTask(0);
                        return;
                    }
                }
            }
            catch(Exception exception1)
            {
                AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[15], fileList, 2));
            }
        } else
        {
            try
            {
                // An empty path shows the roots. A directory that can't be listed clears path and
                // falls back to the roots, without an error message.
                if(path.length() == 0)
                {
                    loadRoots();
                } else
                {
                    AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[7], null, -1));
                    try
                    {
                        loadDirectory();
                    }
                    catch(Exception exception2)
                    {
                        path = new String();
                        loadRoots();
                    }
                }
                // Runs once per instance: it looks for selectedName in the fresh list. If it is
                // not found, selectedIndex keeps its current value.
                if(!initialSelectionDone)
                {
                    for(int i = 0; i < fileList.size(); i++)
                        if(fileList.getString(i).equals(selectedName))
                        {
                            selectedIndex = i;
                            break;
                        }

                    initialSelectionDone = true;
                }
                // An index outside the list, for example with no roots at all, throws and lands in
                // the catch below, which opens MainMenu2.
                fileList.setSelectedIndex(selectedIndex, true);
                // A menu command is added to every new list, because each listing builds a new
                // List.
                menuCommand = new Command(AppMain.state.texts[5], Command.BACK, 1);
                fileList.addCommand(menuCommand);
                fileList.setCommandListener(this);
                AppMain.display.setCurrent(fileList);
            }
            catch(Exception exception3)
            {
                AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[8], new MainMenu2(), 2));
            }
        }
        // These resets run only for listing and info tasks, and after a failed delete or rename.
        pendingTask = -1;
        name = new String();
        AppMain.runGc(5);
    }

    /**
     * Shows every root with the same icon. The up, info, delete and rename commands are not added,
     * so only the menu command and selection work here.
     */
    private void loadRoots()
        throws Exception
    {
        Vector vector = new Vector();
        Enumeration enumeration = FileSystemRegistry.listRoots();
        while(enumeration.hasMoreElements()) 
            vector.addElement(enumeration.nextElement());
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        Image aimage[] = new Image[vector.size()];
        for(int i = 0; i < vector.size(); i++)
            aimage[i] = rootIcon;

        fileList = new List(new String(AppMain.ROOTS_TITLE), List.IMPLICIT, as, aimage);
    }

    /**
     * Index 0 is always the "..." entry. Directories follow in listing order, then files, so the
     * icon loop can give index 0 the parent icon without testing it. list("*", true) includes
     * hidden entries.
     */
    private void loadDirectory()
        throws Exception
    {
        Vector vector = new Vector();
        vector.addElement(new String("..."));
        FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(new String(AppMain.FILE_URL)).append(path).toString());
        Enumeration enumeration = fileconnection.list("*", true);
        Vector vector1 = new Vector();
        while(enumeration.hasMoreElements()) 
        {
            String s = (String)enumeration.nextElement();
            if(s.endsWith("/"))
            {
                vector.addElement(s);
                continue;
            }
            if(!filterMedia)
            {
                vector1.addElement(s);
                continue;
            }

            String s1 = s.toLowerCase();
            // Only names with one of the listed extensions are kept; others are dropped from the
            // list entirely.
            if(s1.endsWith(new String(SWF_EXT)) || s1.endsWith(new String(BMP_EXT)) || s1.endsWith(new String(PNG_EXT)) || s1.endsWith(new String(JPG_EXT)) || s1.endsWith(new String(GIF_EXT)) || s1.endsWith(new String(MP3_EXT)) || s1.endsWith(new String(AAC_EXT)) || s1.endsWith(new String(WAV_EXT)) || s1.endsWith(new String(AMR_EXT)) || s1.endsWith(new String(MID_EXT)) || s1.endsWith(new String(MMF_EXT)) || s1.endsWith(new String(RAW_EXT)) || s1.endsWith(new String(TXT_EXT)) || s1.endsWith(new String(ZIP_EXT)))
                vector1.addElement(s);
        }
        fileconnection.close();
        // Files are appended only after every directory has been added, so directories always come
        // first.
        for(int i = 0; i < vector1.size(); i++)
            vector.addElement(vector1.elementAt(i));

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        Image aimage[] = new Image[vector.size()];
        aimage[0] = parentIcon;
        // The first matching test picks the icon; anything that matches none gets fileIcon.
        for(int j = 1; j < vector.size(); j++)
        {
            String s2 = ((String)vector.elementAt(j)).toLowerCase();
            if(s2.endsWith("/"))
                aimage[j] = folderIcon;
            else
            if(s2.endsWith(new String(SWF_EXT)))
                aimage[j] = swfIcon;
            else
            if(s2.endsWith(new String(TXT_EXT)))
                aimage[j] = textIcon;
            else
            if(isImage(s2))
                aimage[j] = imageIcon;
            else
            if(isAudio(s2))
                aimage[j] = audioIcon;
            else
            if(s2.endsWith(new String(ZIP_EXT)))
                aimage[j] = zipIcon;
            else
                aimage[j] = fileIcon;
        }

        // The list is titled with the current path.
        fileList = new List(path, List.IMPLICIT, as, aimage);
        upCommand = new Command(AppMain.state.texts[10], Command.SCREEN, 1);
        fileList.addCommand(upCommand);
        infoCommand = new Command(AppMain.state.texts[11], Command.SCREEN, 2);
        fileList.addCommand(infoCommand);
        deleteCommand = new Command(AppMain.state.texts[12], Command.SCREEN, 3);
        fileList.addCommand(deleteCommand);
        renameCommand = new Command(AppMain.state.texts[13], Command.SCREEN, 4);
        fileList.addCommand(renameCommand);
    }

    /**
     * Starting from path, appends each segment of as plus a one-byte separator, creates each
     * directory that does not exist yet, and returns the final path. With null or an empty array
     * it returns path unchanged. Each connection is closed even if mkdir throws.
     */
    protected static String createDirectories(String as[])
        throws Exception
    {
        String s = path;
        if(as != null)
        {
            for(int i = 0; i < as.length; i++)
            {
                s = (new StringBuffer()).append(s).append(as[i]).append(new String(new byte[] {
                    47
                })).toString();
                FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(new String(AppMain.FILE_URL)).append(s).toString());
                try
                {
                    if(!fileconnection.exists())
                        fileconnection.mkdir();
                }
                finally
                {
                    fileconnection.close();
                }
            }

        }
        return s;
    }

    /**
     * s is relative to AppMain.FILE_URL; the connection is closed even when delete throws.
     */
    protected static void deleteFile(String s)
        throws Exception
    {
        FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(new String(AppMain.FILE_URL)).append(s).toString());
        try
        {
            fileconnection.delete();
        }
        finally
        {
            fileconnection.close();
        }
    }

    /**
     * Returns the size cast to int; the connection is closed in finally after the value is read.
     */
    protected static int getFileSize(String s)
        throws Exception
    {
        FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(new String(AppMain.FILE_URL)).append(s).toString());
        try
        {
            return (int)fileconnection.fileSize();
        }
        finally
        {
            fileconnection.close();
        }
    }

    /**
     * selectedName changes only after rename returns; if rename throws, the exception skips that
     * line.
     */
    private static void renameFile(String s, String s1)
        throws Exception
    {
        FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(new String(AppMain.FILE_URL)).append(s).toString());
        try
        {
            fileconnection.rename(s1);
        }
        finally
        {
            fileconnection.close();
        }
        selectedName = s1;
    }

    /**
     * Case-insensitive suffix test against BMP_EXT, PNG_EXT, JPG_EXT and GIF_EXT.
     */
    protected static boolean isImage(String s)
    {
        String s1 = s.toLowerCase();
        return s1.endsWith(new String(BMP_EXT)) || s1.endsWith(new String(PNG_EXT)) || s1.endsWith(new String(JPG_EXT)) || s1.endsWith(new String(GIF_EXT));
    }

    /**
     * Case-insensitive suffix test against the seven audio extension tables.
     */
    protected static boolean isAudio(String s)
    {
        String s1 = s.toLowerCase();
        return s1.endsWith(new String(MP3_EXT)) || s1.endsWith(new String(AAC_EXT)) || s1.endsWith(new String(WAV_EXT)) || s1.endsWith(new String(AMR_EXT)) || s1.endsWith(new String(MID_EXT)) || s1.endsWith(new String(MMF_EXT)) || s1.endsWith(new String(RAW_EXT));
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(displayable == fileList)
        {
            // The selection is read before dispatch, so every branch below acts on the highlighted
            // entry.
            selectedIndex = fileList.getSelectedIndex();
            selectedName = fileList.getString(selectedIndex);
            if(command == menuCommand)
                AppMain.display.setCurrent(new MainMenu2());
            else
            if(command == infoCommand)
            {
                // Info on "..." reports the current directory itself.
                if(selectedName.equals("..."))
                    name = path;
                else
                    name = (new StringBuffer()).append(path).append(selectedName).toString();
                startTask(1);
            } else
            if(command == deleteCommand)
            {
                // Delete ignores "..." and only opens the confirmation form; the file is deleted
                // only after confirmCommand.
                if(!selectedName.equals("..."))
                {
                    name = (new StringBuffer()).append(path).append(selectedName).toString();
                    AppMain.display.setCurrent(confirmForm);
                }
            } else
            if(command == renameCommand)
            {
                // Only files can be renamed. The text field allows at least 64 characters, or more
                // if the current name is longer.
                if(!selectedName.equals("...") && !selectedName.endsWith("/"))
                {
                    name = selectedName;
                    renameForm = new Form(AppMain.state.texts[13]);
                    renameForm.append(new TextField(AppMain.state.texts[25], name, Math.max(64, name.length()), TextField.EMAILADDR));
                    saveCommand = new Command(AppMain.state.texts[4], Command.BACK, 1);
                    renameForm.addCommand(saveCommand);
                    renameForm.setCommandListener(this);
                    AppMain.display.setCurrent(renameForm);
                }
            } else
            if(command == upCommand || selectedName.endsWith("..."))
            {
                if(!stack.empty())
                    selectedIndex = ((Integer)stack.pop()).intValue();
                else
                    selectedIndex = 0;
                path = path.substring(0, path.length() - 1);
                path = path.substring(0, path.lastIndexOf('/') + 1);
                startTask(0);
            } else
            if(selectedName.endsWith("/"))
            {
                // The current selection is saved so that going up restores it; the child directory
                // opens at index 0.
                stack.push(new Integer(selectedIndex));
                selectedIndex = 0;
                path = (new StringBuffer()).append(path).append(selectedName).toString();
                startTask(0);
            } else
            {
                String s = selectedName.toLowerCase();
                if(s.endsWith(new String(SWF_EXT)))
                    new SwfPlayer(selectedName);
                else
                if(s.endsWith(new String(TXT_EXT)))
                {
                    AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[42], null, 0));
                    new Loader(null, selectedName, null);
                } else
                if(isImage(selectedName))
                {
                    Vector vector = new Vector();
                    int i = 0;
                    int j = 0;
                    // Collects every image in the current list and counts the images before the
                    // selected one. Example: images at k = 2, 4 and 5 with the selection at 5 give
                    // a vector of 3 names and i = 2.
                    for(int k = 0; k < fileList.size(); k++)
                        if(isImage(fileList.getString(k)))
                        {
                            vector.addElement(fileList.getString(k));
                            if(j == 0)
                                if(fileList.getString(k).equals(selectedName))
                                    j = 1;
                                else
                                    i++;
                        }

                    AppMain.display.setCurrent(new ImageViewer(vector, i));
                } else
                if(isAudio(selectedName))
                {
                    Vector vector1 = new Vector();
                    int l = 0;
                    int i1 = 0;
                    // Same walk as for images, over audio entries.
                    for(int j1 = 0; j1 < fileList.size(); j1++)
                        if(isAudio(fileList.getString(j1)))
                        {
                            vector1.addElement(fileList.getString(j1));
                            if(i1 == 0)
                                if(fileList.getString(j1).equals(selectedName))
                                    i1 = 1;
                                else
                                    l++;
                        }

                    AppMain.display.setCurrent(new AudioPlayer(vector1, l));
                } else
                if(s.endsWith(new String(ZIP_EXT)))
                {
                    AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[14], null, 0));
                    (new ZipExtractor(selectedName.substring(0, selectedName.length() - 4))).start();
                }
            }
        } else
        if(displayable == confirmForm)
        {
            if(command == cancelCommand)
            {
                // Cancelling clears name so no pending delete target is left, then returns to the
                // list.
                name = "";
                AppMain.display.setCurrent(fileList);
            } else
            if(command == confirmCommand)
                startTask(2);
        } else
        if(displayable == renameForm && command == saveCommand)
        {
            String s1 = ((TextField)renameForm.get(0)).getString();
            // An unchanged name starts no task and just returns to the list.
            if(!s1.equals(name))
            {
                newName = s1;
                startTask(3);
            } else
            {
                name = "";
                AppMain.display.setCurrent(fileList);
            }
        }
    }

}
