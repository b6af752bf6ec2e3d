/*
 * Presents a folder's entries from a FileSource as an implicit list, lets the user open folders,
 * go up one level, cancel or, in save mode, accept the current folder, and reports the outcome to
 * a ChooserCallback. Each navigation calls load(), which shows a wait form and starts a thread
 * that runs run(). run() lists the entries, adopts the path the source reports, refills the list
 * and shows it again. currentPath and selectedName are shared by the UI callbacks and that thread.
 * A null currentPath marks a cancel or a failed listing: getSelectedPath then returns null, and
 * run() restarts from rootPath.
 */
package com.dradanor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Wrapper class for MIDP list interface to choose files in file source.
 */
public class FileChooser extends List implements CommandListener, Runnable {
  private FileSource source; // file access handler
  private String currentPath; // current path in source
  private String selectedName; // name selected in a list
  /**
   * Gets onClose on cancel, on the save-in-folder command and on choosing a file in open mode;
   * while null, these actions notify nobody.
   */
  private ChooserCallback listener = null; // notified on closing
  private String[] entries; // list of entries
  private Displayable returnTo; // the screen to return to on error
  private Command upCommand = new Command("Up One Level", Command.ITEM, 1);
  private Command playCommand = new Command("Play Direct", Command.ITEM,1);
  private Command saveCommand;
  private Form waitForm;
  /**
   * In save mode the save command is added and selecting a file does nothing, so only folders can
   * be chosen.
   */
  private boolean saveMode; // choose-folder save mode
  public static final char separatorChar = '/';
  /**
   * The starting folder; run() falls back to it whenever currentPath has been set to null.
   */
  private String rootPath;

  public FileChooser(final Displayable returnTo,final String defaultDir,
      final boolean saveMode,final FileSource source) {
    super( (saveMode) ? "Choose folder" : "Open file", Choice.IMPLICIT);
    this.source = source;
    this.saveMode = saveMode;
    this.returnTo = returnTo;
    currentPath = defaultDir;
    rootPath=defaultDir;
    selectedName="";
    waitForm = new Form("Please, wait");
    waitForm.append("\n\nUpdating list..");
    this.addCommand(upCommand);
    if (this.saveMode) {
      saveCommand = new Command("Save in this Folder", Command.ITEM, 1);
      this.addCommand(saveCommand);
    }
    this.addCommand(MainMenu.cmdCancel);

    this.setCommandListener(this);

    // The constructor starts the first background listing itself, so the wait form replaces the
    // current screen as soon as the chooser is built.
    load();
  }

  public void setListener(ChooserCallback cb) {
    listener = cb;
  }

  public void commandAction(Command c, Displayable s) {
    try {
      if (c == upCommand) {
        // Paths shorter than three characters, such as "/", are only reloaded. The search starts
        // at length-2 to skip a trailing separator: "/Sounds/Drums/" finds the slash at 7 and
        // becomes "/Sounds/", and "/Sounds/" finds the slash at 0 and becomes "/".
        if (currentPath.length() >= 3) {
          int p;
          String up;
          p = currentPath.lastIndexOf(separatorChar, currentPath.length() - 2);
          if (p >= 0) {
            up = currentPath.substring(0, p+1);
          }
          else {
            up = "/";
          }
          currentPath = up;
        }
        load();
      } else if (c == MainMenu.cmdCancel) {
          // A null path is how cancellation reaches the callback: getSelectedPath and
          // getCurrentFolder return null, and the next run() starts again at rootPath.
          currentPath=null;
          if (listener != null) {
            listener.onClose();
          }
      } else if (c == saveCommand) {
        if (listener != null) {
          listener.onClose();
        }
      } else  {
        int i;
        i = this.getSelectedIndex();
        // The folder must end in '/' or '\\' before the entry name is appended, so "/Sounds" with
        // "a.mid" becomes "/Sounds/a.mid"; currentPath keeps the added separator even when the
        // entry is a file.
        if (currentPath.length() > 0) {
          char c1 = currentPath.charAt(currentPath.length() - 1);
          if (c1 != separatorChar && c1 != '\\') {
            currentPath += separatorChar;
          }
        }
        String path=currentPath + entries[i];
        if (source.isFolder(path)) {
          selectedName="";
          currentPath = path;
          if (currentPath.charAt(currentPath.length() - 1) != separatorChar) {
            currentPath += separatorChar;
          }
          load();
        } else {
          // In open mode the folder already ends with a separator, so getSelectedPath can join it
          // directly with the stored file name.
          if (!saveMode) {
            selectedName=entries[i];
            if (listener != null) {
              listener.onClose();
            }
          }
        }
      }
    }
    catch (Exception e) {
      // A failure in any branch, such as isFolder throwing, shows an alert that returns to
      // returnTo rather than to this list.
      Alert a = new Alert("Chooser: Error", e.getMessage(), null, null);
      MainMenu.display.setCurrent(a, returnTo);
    }
  }

  /**
   * Called from another thread to force load().
   */
  public void refresh(){
    // callSerially queues load() on the display's event thread instead of running it on the
    // caller's thread.
    MainMenu.display.callSerially(new Runnable(){
      public void run(){
        load();
      }
    });
  }

  private void load() {
    MainMenu.display.setCurrent(waitForm);
    // A new thread is started for each listing because the source may block; the wait form stays
    // up until run() replaces it.
    Thread t = new Thread(this);
    t.start();
  }

  public void run() {
    try {
      if (currentPath == null) {
        currentPath = rootPath;
      }
      entries = source.listEntries(currentPath);
      // The source may report a different path from the one requested, and the ticker and later
      // path joins use the reported one.
      currentPath = source.getCurrentPath();
      // Items are deleted from the end so that the indices still to be deleted stay valid; a null
      // entries array leaves the list empty.
      for (int i = this.size() - 1; i >= 0; i--) {
        this.delete(i);
      }
      if (entries != null) {
        for (int j = 0; j < entries.length; j++) {
          this.insert(j, entries[j], null);
        }
      }
      this.setTicker(new Ticker(currentPath));
      MainMenu.display.setCurrent(this);
    }
    catch (Exception e) {
      Alert a = new Alert("FileChooser: Error",
                          "Update error:" + e.getMessage()
                          + "\npath=" + currentPath, null, null);
      MainMenu.display.setCurrent(a, returnTo);
      // Clearing the path after a failure makes getSelectedPath return null and makes the next
      // load start again from rootPath.
      currentPath = null;
      selectedName="";
    }
  }

  public String getSelectedPath() { //full name
        if (currentPath == null) return null;
      return currentPath+selectedName;
  }

  public String getCurrentFolder() { //full name of directory
    return currentPath;
  }

}
