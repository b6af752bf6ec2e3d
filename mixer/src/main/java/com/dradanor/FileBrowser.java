/*
 * Browses a FileSystem as a list screen and lets the user pick either a file or a folder. Each
 * refresh shows a wait form and starts a new thread whose run() lists the current path, refills
 * the list and shows the list again. Commands move up, descend, pick or cancel, and the picking
 * commands tell the Stoppable listener to stop. The caller then reads getSelectedPath, which gives
 * null after a cancel or a failed listing. The UI thread and the listing thread share currentPath.
 */
package com.dradanor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Ticker;

public class FileBrowser extends List implements CommandListener, Runnable {

    /**
     * Source of listings and folder checks; after each listing the browser takes its path from
     * here.
     */
    private FileSystem fileSystem;
    /**
     * Folder being shown. It ends with a separator after a descend, and is null after a cancel or
     * a failed refresh.
     */
    private String currentPath;
    /**
     * File name picked in file mode. It stays empty for folder picks, so getSelectedPath gives
     * just the folder.
     */
    private String selectedName;
    private Stoppable listener = null;

    /**
     * Names from the last listing, in list order, so a list index also indexes this array.
     */
    private String[] entries;

    /**
     * Screen shown under an error alert.
     */
    private Displayable returnScreen;

    private Command upCommand = new Command("Вверх", Command.ITEM, 1);
    private Command playCommand = new Command("Играть", Command.ITEM, 1);

    private Command saveHereCommand;
    private Form waitForm;
    private boolean folderMode;

    public static final char SEPARATOR = '/';

    /**
     * Path restored by run() when currentPath was nulled by a cancel or failure.
     */
    private String startPath;

    public FileBrowser(Displayable returnScreen, String currentPath, boolean folderMode, FileSystem fileSystem) {
        super(folderMode ? "Выбрать папку" : "Открыть файл", List.IMPLICIT);

		this.fileSystem = fileSystem;
        this.folderMode = folderMode;
        this.returnScreen = returnScreen;
        this.currentPath = currentPath;
        startPath = currentPath;
        selectedName = "";
        waitForm = new Form("Ждём...");

        waitForm.append("\n\nОбновление..");
        addCommand(upCommand);
        if (this.folderMode) {
            saveHereCommand = new Command("Сохранить здесь", Command.ITEM, 1);
            addCommand(saveHereCommand);
        }
        addCommand(MenuController.cancelCommand);
        setCommandListener(this);

        // The first listing starts at once, so the wait form replaces the caller's screen during
        // construction.
        showWaitForm();
    }

    public void setListener(Stoppable listener) {
        this.listener = listener;
    }

    public void commandAction(Command c, Displayable d) {
        try {
            if (c == upCommand) {
                // Drops the last path part: "/a/b/" searches for '/' from index 3, finds index 2
                // and gives "/a/". "/a/" gives "/". Paths shorter than 3 characters stay the same,
                // but the list is still refreshed.
                if (currentPath.length() >= 3) {
                    int i = currentPath.lastIndexOf(SEPARATOR,
                            currentPath.length() - 2);
                    String newPath;
                    if (i >= 0) {
                        newPath = currentPath.substring(0, i + 1);
                    } else {
                        newPath = "/";
                    }
                    currentPath = newPath;
                }
                showWaitForm();
            } else if (c == MenuController.cancelCommand) {
                // A null currentPath is how getSelectedPath reports the cancel.
                currentPath = null;
                if (listener != null) {
                    listener.stop();
                }
            } else if (c == saveHereCommand) {
                // Keeps the current folder with an empty selectedName, so the folder itself
                // becomes the selection.
                if (listener != null) {
                    listener.stop();
                }
            } else {
                int i = getSelectedIndex();
                // Adds a separator unless one is already there; a backslash also counts as one.
                if (currentPath.length() > 0) {
                    char lastChar = currentPath.charAt(currentPath.length() - 1);
                    if (lastChar != SEPARATOR && lastChar != '\\') {
                        currentPath = currentPath + SEPARATOR;
                    }
                }

                String path = currentPath + entries[i];

                // A folder opens in place, with a trailing separator added. A file ends the browse
                // only in file mode; in folder mode picking a file does nothing.
                if (fileSystem.isFolder(path)) {
                    selectedName = "";
                    currentPath = path;
                    if (currentPath.charAt(currentPath.length() - 1) != SEPARATOR) {
                       currentPath += SEPARATOR;
                    }
                    showWaitForm();
                } else if (!folderMode) {
                    selectedName = entries[i];
                    if (listener != null) {
                        listener.stop();
                    }
                }
            }
        } catch (Exception ex) {
            // Any error, including one from isFolder, shows an alert and then returns to
            // returnScreen.
            Alert a = new Alert("Ошибка выбора", ex.getMessage(), null, null);
            MenuController.display.setCurrent(a, returnScreen);
        }
    }

    /**
     * Posts the refresh through callSerially so it runs in the display's event sequence rather
     * than on the caller's thread.
     */
    public void refreshLater() {
        MenuController.display.callSerially(new Runnable() {
            public void run() {
                showWaitForm();
            }
        });
    }

    /**
     * Starts a new listing thread on every call; nothing stops an earlier one still running.
     */
    private void showWaitForm() {
        MenuController.display.setCurrent(waitForm);
        new Thread(this).start();
    }

    public void run() {
        try {
            // Recovers from an earlier cancel or failure by starting again at the first path.
            if (currentPath == null) {
                currentPath = startPath;
            }

            entries = fileSystem.listFiles(currentPath);

            // The path is taken back from the file system after listing, so the ticker and later
            // picks use the form it stored.
            currentPath = fileSystem.getPath();

            // Deletes from the end so the remaining indexes stay valid. A null listing leaves the
            // list empty.
            for (int i = size() - 1; i >= 0; i--) {
                delete(i);
            }

            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    insert(i, entries[i], null);
                }
            }

            setTicker(new Ticker(currentPath));
            MenuController.display.setCurrent(this);
        } catch (Exception ex) {
            // On failure the selection is cleared, so getSelectedPath gives null and the next
            // refresh starts at startPath.
            Alert a = new Alert("Ошибка выбора файла", "Ошибка обновления" + ex.getMessage() + "\npath=" + currentPath, null, null);
            MenuController.display.setCurrent(a, returnScreen);
            currentPath = null;
            selectedName = "";
        }
    }

    /**
     * Gives null after a cancel or failed refresh. Otherwise it joins the folder with the picked
     * name, or the folder alone when no file was picked.
     */
    public String getSelectedPath() {
        if (currentPath == null) {
            return null;
        }
        return currentPath + selectedName;
    }

    public String getCurrentPath() {
        return currentPath;
    }
}
