/*
 * Browses the device file system through the FileConnection API, and hides or restores files by
 * adding or removing a ".lck" suffix, behind a password stored through Mem. Startup runs startApp
 * and then startMainApp, which shows either the set-password form or the enter-password form. A
 * correct or newly confirmed password leads to showCurrDir, whose List sends View, Lock and UnLock
 * back to commandAction. Those commands start new threads that call traverseDirectory or f_hide,
 * and both end by rebuilding the listing from the shared currDirName. The last folder is saved on
 * Exit and read back in constructorMainApp, which creates every Command and so must run before any
 * screen is built.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class FileLock extends MIDlet implements CommandListener {
    

    private String currDirName;
    private Command view;
    private Command hide;
    private Command unhide;
    private Command ch_pass;
    private Command ch_passok;
    private Command ch_passca;
    private Command about;
    private Command exit;
    private TextField t_pass;
    private TextField t_npass;
    private TextField t_cpass;
    private Image dirIcon;
    private Image fileIcon;
    private Image[] iconList;
    private static final String UP_DIRECTORY = "..";
    private static final String MEGA_ROOT = "/";
    private static final String SEP_STR = "/";
    private static final char SEP = '/';
    private static String copyright = "By Jane Doe\n" +
                                        "jane_doe@\n" +
                                        "mail.example\n" +
                                        "Summer 1385";
    /**
     * True while the enter-password form is shown and false for the set-password form. Both forms
     * share OK and Cancel, so commandAction reads this flag to know which form sent them.
     */
    private boolean p_get;
     static Hashtable configHashTable;
     static MIDlet vservMidlet;
     /**
      * Set by the first startApp call that reaches the configuration step, so later calls return
      * early; isEndInstanceRunning does the same for destroyApp.
      */
     static boolean isStartInstanceRunning;
     static boolean isEndInstanceRunning;


    public void startMainApp() {
        Form  form = new Form("File Lock");
        try {
            form.append("Please Wait...");
            Display.getDisplay(this).setCurrent(form);
            // An empty stored password means none has been set, so the user must create one before
            // seeing files; otherwise it must be entered.
            if(Mem.getPassword().equals(""))
                setPass();
            else
                getPass();
        }
        catch(SecurityException se) {
            // Reached when the platform refuses FileConnection access; the error form offers only
            // Exit.
            Alert alert =
                    new Alert("Error",
                    "You are not authorized to access the restricted API",
                    null,
                    AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Form errForm =
                    new Form("Cannot access FileConnection");
            errForm.append(
                    new StringItem(null,
                    "You cannot run this MIDlet with the current permissions. "+
                    "Sign the MIDlet suite, or run it in a different security domain"));
            errForm.addCommand(exit);
            errForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(alert ,errForm);
        } catch (Exception e) {e.printStackTrace();}
    }
    public void pauseMainApp() {}
    public void destroyApp(boolean unconditional)
    {vservMidlet=this;
		// Only the first call builds the end configuration; repeated calls, including Exit pressed
		// again, return at once.
		if(isEndInstanceRunning)
		{
	return;
		}
		isEndInstanceRunning=true;
			 configHashTable=new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "YOUR_ZONE_ID");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");
			configHashTable.put("showAds", "true");
		 new VservManager(vservMidlet,configHashTable).showAtEnd();
		}
 

    /**
     * Dispatches on the identity of the Command. File and folder work starts on a new thread, so
     * blocking FileConnection calls never run on the thread that delivers commands; the alerts and
     * password checks run inline.
     */
    public void commandAction(Command c, Displayable d) {
        if(c == view) {
            // Get the currently selected item.
            List cList = (List)d;
            // The selected row text is the entry name as listed, such as "notes.txt" or "docs/".
            // It is resolved against currDirName only when the worker thread runs.
            final String currFile = cList.getString(cList.getSelectedIndex());
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if( (!currFile.endsWith(SEP_STR)) && (!currFile.equals(UP_DIRECTORY))) {
                        // toggle the lock state of the file
                        f_hide(currFile, 3);
                    }
                    else {
                        // user must have selected a directory
                        traverseDirectory(currFile);
                    }
                }
            });
            t.start();
        }
        else if(c == hide) {
            // Get the currently selected item.
            List cList = (List)d;
            final String fn = cList.getString(cList.getSelectedIndex());
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Mode 1 only adds ".lck"; on a folder it locks every file directly inside it.
                    f_hide(fn, 1);
                }
            });
            t.start();
        }
        else if(c == unhide) {
            // Get the currently selected item.
            List cList = (List)d;
            final String fn = cList.getString(cList.getSelectedIndex());
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Mode 2 only removes ".lck", and files without the suffix are left alone.
                    f_hide(fn, 2);
                }
            });
            t.start();
        }
        else if(c == exit) {
            // Saving the folder here lets constructorMainApp reopen it on the next launch.
            Mem.setLastURL(currDirName);
            destroyApp(false);
        }
        else if(c == ch_pass)
            setPass();
        else if(c == ch_passok) {
            if(p_get) {
                // A plain string comparison with the stored value. On a mismatch an Alert is
                // shown, and dismissing it returns to the password form.
                if(t_pass.getString().equals(Mem.getPassword()))
                {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            showCurrDir();
                        }
                    });
                    t.start();
                }
                else
                {
                    Alert a = new Alert("Error",
                            "Password is wrong!",
                            null,
                            AlertType.ERROR);
                    a.setTimeout(Alert.FOREVER);
                    Display.getDisplay(this).setCurrent(a);
                }
            }
            else
            {
                // The new password is stored only if both fields match. Two empty fields also
                // match and store an empty password, which makes startMainApp ask for a new one on
                // the next start.
                if(t_npass.getString().equals(t_cpass.getString()))
                {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            Mem.setPassword(t_npass.getString());
                            showCurrDir();
                        }
                    });
                    t.start();
                }
                else
                {
                    Alert a = new Alert("Error",
                            "Password confirmation isn't same as entered password.",
                            null,
                            AlertType.ERROR);
                    a.setTimeout(Alert.FOREVER);
                    Display.getDisplay(this).setCurrent(a);
                }
            }
        }
        else if(c == ch_passca) {
            // Cancel on the enter-password form calls destroyApp. On the set-password form,
            // reached by Change Password or on first start, it goes straight to the listing
            // without storing anything.
            if(p_get)
                this.destroyApp(false);
            else
            {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        showCurrDir();
                    }
                });
                t.start();
            }
        }
        else if(c == about) {
            Alert a = new Alert("About FileLock:");
            a.setString(copyright);
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(a);
        }
    }
    /**
     * Rebuilds the whole List from currDirName each time; every navigation and rename ends here.
     */
    void showCurrDir() {
        Enumeration e;
        FileConnection fconn = null;
        List cList;
        // If no Filesystem Root is specified, use the Filesystem Roots API.
        try
        {
            // The roots level has no parent, so no ".." row is added.
            if(MEGA_ROOT.equals(currDirName)) {
                // get a list of the filesystem roots
                e = FileSystemRegistry.listRoots();
                cList = new List(currDirName, List.IMPLICIT);
            }
            else {
                // Open the current directory and fill the List with
                // graphics depending on file type.
                fconn = (FileConnection) Connector.open("file://localhost/" + currDirName);
                e = fconn.list();
                cList = new List(currDirName, List.IMPLICIT);
                cList.append(UP_DIRECTORY, dirIcon);
            }
            while (	e.hasMoreElements()) {
                String fileName = (String)e.nextElement();
                // FileConnection.list marks folders with a trailing '/'. That mark gives folders
                // dirIcon here, and commandAction and f_hide use it to tell folders from files.
                if (fileName.charAt(fileName.length() - 1) == SEP) {
                    // This is a directory
                    cList.append(fileName, dirIcon);
                }
                else {
                    cList.append(fileName, fileIcon);
                }
            }
            cList.setSelectCommand(view);
            cList.addCommand(hide);
            cList.addCommand(unhide);
            cList.addCommand(ch_pass);
            cList.addCommand(about);
            cList.addCommand(exit);
            cList.setCommandListener(this);
            // fconn is null at the roots level, because no connection was opened there.
            if (fconn != null) {
                fconn.close();
            }
            Display.getDisplay(this).setCurrent(cList);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            try {
                if (fconn != null)
                    fconn.close();
            } catch (IOException x) {}
            // stay in the folder that is shown; with none shown, go to the roots
            Displayable shown = Display.getDisplay(this).getCurrent();
            // A List title holds the currDirName it was built from. So if "E:/Locked/" cannot be
            // listed while "E:/" is on screen, currDirName goes back to "E:/".
            if (shown instanceof List)
                currDirName = shown.getTitle();
            else {
                // With no listing on screen, it falls back to the roots and tries again.
                currDirName = MEGA_ROOT;
                showCurrDir();
            }
        }
    }
    /**
     * Updates currDirName for the chosen entry and redraws. At the roots level ".." is ignored,
     * and a root name such as "E:/" becomes the whole path.
     */
    void traverseDirectory(String fileName) {
        if(currDirName.equals(MEGA_ROOT)) {
            if (fileName.equals(UP_DIRECTORY))
                return;
            currDirName = fileName;
        }
        else {
            if (fileName.equals(UP_DIRECTORY)) {
                // Backup to previous directory.
                // If we're at the top of the directory, make the
                // current Dirname be the MEGA_ROOT
                int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
                if (i != -1) {
                    currDirName = currDirName.substring(0, i + 1);
                }
                else {
                    currDirName = MEGA_ROOT;
                }
            }
            else {
                // fileName already ends with '/', so "E:/" plus "Photos/" gives "E:/Photos/".
                currDirName = currDirName + fileName;
            }
        }
        showCurrDir();
    }
    // mode: 1 = lock only, 2 = unlock only, anything else toggles
    void f_hide(String fileName, int mode) {
        FileConnection fconn = null;
        FileConnection fconn_ = null;
        try {
            // The parent entry ".." is never renamed.
            if (fileName.equals(UP_DIRECTORY))
                return;
            fconn = (FileConnection) Connector.open("file://localhost/" + currDirName + fileName);
            // For a folder, only the files directly inside it are renamed. Subfolders, marked by a
            // trailing '/', are skipped, so locking is not recursive.
            if (fileName.endsWith(SEP_STR)) {
                Enumeration e;
                e = fconn.list();
                String currName;
                while (	e.hasMoreElements()) {
                    currName = (String)e.nextElement();
                    if (currName.charAt(currName.length() - 1) != SEP)
                    {
                        if (currName.endsWith(".lck"))
                        {
                            if(mode!= 1)
                            {
                                fconn_ = (FileConnection) Connector.open("file://localhost/" + currDirName + fileName + currName);
                                // Cuts at the last '.', so "a.txt.lck" becomes "a.txt". rename
                                // takes a bare name, so the file stays in its folder.
                                fconn_.rename(currName.substring(0,currName.lastIndexOf('.')));
                                fconn_.close();
                            }
                        }
                        else
                        {
                            if(mode!= 2)
                            {
                                fconn_ = (FileConnection) Connector.open("file://localhost/" + currDirName + fileName + currName);
                                // Each file gets its own connection, which is closed right after
                                // its rename.
                                fconn_.rename(currName.concat(".lck"));
                                fconn_.close();
                            }
                        }
                    }
                }
            }
            else {
                // For a single file, locking turns "a.txt" into "a.txt.lck" and unlocking removes
                // the suffix; mode decides which direction is allowed.
                if (fileName.endsWith(".lck"))
                {
                    if(mode!= 1)
                        fconn.rename(fileName.substring(0, fileName.lastIndexOf('.')));
                }
                else
                {
                    if(mode!= 2)
                        fconn.rename(fileName.concat(".lck"));
                }
            }
            fconn.close();
            // Redraw so the new names appear in the listing.
            showCurrDir();
        } catch (Exception e) {
            // Any failure closes both connections and reports the file, the folder and the
            // exception message.
            try {
                if (fconn_ != null)
                    fconn_.close();
                if (fconn != null)
                    fconn.close();
            } catch (IOException x) {}
            Alert a = new Alert("Error!",
            "Can not access file " + fileName + " in directory " + currDirName
            + "\nException: " + e.getMessage(),
                    null,
                    AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(a);
        }
    }
    void setPass()
    {
        Form f = new Form("Set Password:");
        // New fields are made on each call, so no earlier entry remains; both accept up to 10
        // characters.
        t_npass = new TextField("New Password:", null, 10, TextField.PASSWORD);
        t_cpass = new TextField("Confirm Password:", null, 10, TextField.PASSWORD);
        f.append(t_npass);
        f.append(t_cpass);
        f.addCommand(ch_passok);
        f.addCommand(ch_passca);
        f.setCommandListener(this);
        p_get = false;
        Display.getDisplay(this).setCurrent(f);
    }
    void getPass()
    {
        Form f = new Form("Password:");
        // p_get becomes true below, so OK on this form is checked against the stored password.
        t_pass = new TextField("Enter Password:", null, 10, TextField.PASSWORD);
        f.append(t_pass);
        f.addCommand(ch_passok);
        f.addCommand(ch_passca);
        f.setCommandListener(this);
        p_get = true;
        Display.getDisplay(this).setCurrent(f);
    }

    public void pauseApp() {
        // Pause events are ignored until VservManager.startMainApp is set.
        if(!VservManager.startMainApp)
        {
			return;
        }
        pauseMainApp();
    }

    /**
     * Creates every Command and loads the icons; these fields stay null until this runs.
     * currDirName comes from Mem.getLastURL, and path building expects it to be "/" or to end with
     * '/'.
     */
    public void constructorMainApp()
    {
        view = new Command("View", Command.ITEM, 1);
        hide = new Command("Lock", Command.ITEM, 2);
        unhide = new Command("UnLock", Command.ITEM, 3);
        ch_pass = new Command("Change Password",Command.ITEM, 4);
        ch_passok = new Command("OK",Command.OK, 1);
        ch_passca = new Command("Cancel",Command.CANCEL, 2);
        about = new Command("About", Command.ITEM, 5);
        exit = new Command("Exit", Command.EXIT, 3);
        currDirName = Mem.getLastURL();
        try {
            // A missing icon leaves the field null; List.append accepts a null image, so those
            // rows show text only.
            dirIcon = Image.createImage("/icons/dir.png");
        } catch (IOException e) {
            dirIcon = null;
        }
        try {
            fileIcon = Image.createImage("/icons/file.png");
        } catch (IOException e) {
            fileIcon = null;
        }
        iconList = new Image[] {fileIcon, dirIcon};
    }

    protected void startApp() {
      // Once VservManager.startMainApp is set, startApp goes straight to the password flow,
      // including a resume after a pause.
      if(VservManager.startMainApp){
			 startMainApp();
				return;}
 if(isStartInstanceRunning)
				{
			 	return;
				}
			 isStartInstanceRunning=true;
		 configHashTable=new Hashtable();
		 configHashTable.put("staticAdOnlyOnFailure", "false");
		 configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		  configHashTable.put("zoneId", "YOUR_ZONE_ID");
		  configHashTable.put("viewMandatory", "true");
		  configHashTable.put("staticAdPosition", "0");
		  configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");//!!!PUT_NAME_OF_YOUR_TEMPLATE_RESOURCE_HERE
		  configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90" );
		  configHashTable.put("showAds", "true");
		 // This branch never calls startMainApp; it ends after handing this MIDlet and the table
		 // to VservManager.
		 new VservManager(this,configHashTable).showAtStart();
    }
}
