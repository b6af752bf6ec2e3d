/*
 * Builds the top-level implicit menu and routes its selections by index: new, open, save, save as,
 * a help form, resume and exit. It owns the static Display and the commands that FileChooser and
 * the save box read. These are set in the constructor, so a MainMenu must exist before any chooser
 * is built. Open and Save As go through FileChooser callbacks. Before a new CompositionForm is
 * created, the current one is released, and each new form is started on its own thread. The
 * MidiController created in showMainMenu supplies the file source; bindFileAccess is called on it
 * before each file operation.
 */
package com.dradanor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Main menu for mixer. Initialize engines. Access menu commands.
 */
public class MainMenu implements CommandListener {

    /**
     * Static so that FileChooser and the nested listeners share the same instances; listeners
     * compare commands by identity, as in c == cmdCancel, so these must not be recreated.
     */
    public static Command cmdChoose, cmdExit, cmdAbout, cmdSave, cmdOpen,
            cmdHelp, cmdCancel;
    private Command cmdBack;
    private Form infoForm = null;
    private ImageItem logoImage = null;
    private TextBox editBox = null;
    private TextBox folderBox = null;
    private TextBox saveBox = null;
    private TextBox searchBox = null;
    private List mainList = null;
    private String[] startMenuItems = {
        "Menu", "Exit", "About"
    };
    /**
     * commandAction switches on the selected index, not the text, so the order of these labels
     * must match its case numbers.
     */
    private String[] mainMenuItems = {
        "New",
        "Open",
        "Save",
        "Save As",
        "Tunebox.example",
        "Resume",
        "Exit"
    };
    private String currentName = "mix";
    public static Display display = null;
    private MidiController hub;
    public CompositionForm composition = null;
    private PlaybackEngine player;
    private MIDlet midlet = null;
    private FileChooser chooser = null;

    public MainMenu() {
        midlet = MixerMain.instance;
        cmdChoose = new Command("Choose", Command.ITEM, 1);
        cmdExit = new Command("Exit", Command.EXIT, 1);
        cmdSave = new Command("Save", Command.ITEM, 1);
        cmdOpen = new Command("Open", Command.ITEM, 1);
        cmdHelp = new Command("Help", Command.ITEM, 1);
        cmdCancel = new Command("Cancel", Command.ITEM, 1);
        // The display is obtained after the commands exist and before showMainMenu, which needs it
        // to show the list.
        display = Display.getDisplay(midlet);
        showMainMenu();
    }

    public static Display getDisplay() {
        return display;
    }

    public void showMainMenu() {
        mainList = new List("Menu", Choice.IMPLICIT, mainMenuItems, null);
        display.setCurrent(mainList);
        mainList.setCommandListener(this);
        // The controller gets this menu; later menu actions call its bindFileAccess and
        // getFileAccess, so getHub returns null until this line has run.
        hub = new MidiController(midlet, this);
    }

    public void commandAction(Command c, Displayable s) {
        // Only selections from the main list are handled; events from any other displayable are
        // ignored.
        if (s == this.mainList) {
            int i;
            i = this.mainList.getSelectedIndex();
            switch (i) {
                case 0: //New
                {
                    try {
                        // The old composition is released and dropped, and a collection is
                        // requested, before the new form is built, so two forms are not held at
                        // once.
                        if (composition != null) {
                            composition.release();
                        }
                        composition = null;
                        System.gc();
                        currentName = "newmix";
                        hub.bindFileAccess();
                        composition = new CompositionForm(this, mainList);
                        if (composition == null) {
                            throw new Exception("compositionForm == null");
                        } else {
                            display.setCurrent(composition);
                            // The form is shown first and then run on its own thread.
                            new Thread(composition).start();
                        }
                    } catch (Exception e) {
                        Alert a = new Alert("Error", e.getMessage(),
                                null, null);
                        display.setCurrent(a);
                    }
                    break;
                }
                case 1: //Open
                {
                    hub.bindFileAccess();
                    // A chooser that was not cancelled is reused: refresh reloads its current
                    // folder. One with a null path, left by a cancel or a listing error, is
                    // replaced by a new chooser that starts at "/Sounds/".
                    if (chooser != null && chooser.getSelectedPath() != null) {
                        chooser.refresh();
                        display.setCurrent(chooser);
                    } else {
                        final String defaultFolder = "/Sounds/";
                        chooser = new FileChooser(
                                    mainList,
                                    defaultFolder,
                                    false, hub.getFileAccess());
                        // The callback reads the chooser field, which holds this new chooser. It
                        // also runs on cancel; getSelectedPath is then null and the main menu is
                        // shown again.
                        chooser.setListener(new ChooserCallback() {
                            public void onClose() {
                                if (chooser.getSelectedPath() != null) {
                                    try {
                                        if (composition != null) {
                                            composition.release();
                                        }
                                        composition = null;
                                        System.gc();
                                        // The main list stays visible while the new form is built
                                        // from the chooser's full path, such as "/Sounds/" plus
                                        // "song.mid".
                                        display.setCurrent(mainList);
                                        currentName = chooser.
                                                getSelectedPath();
                                        composition = new
                                                CompositionForm(
                                                        MainMenu.this,
                                                        currentName, mainList);
                                        display.setCurrent(composition);
                                        new Thread(composition).start();
                                    } catch (Exception e) {
                                        Alert a = new Alert("Open error",
                                                e.getMessage(), null, null);
                                        display.setCurrent(a);
                                        // Any form built before the failure is released and
                                        // cleared, so Resume and Save find no half-built
                                        // composition.
                                        if (composition != null) {
                                            composition.release();
                                        }
                                        composition = null;
                                    }
                                } else {
                                    showAlert( (Alert) null);
                                }
                            }
                        });
                    }
                    break;
                }
                case 2: //Save
                {
                    // Save needs a ready composition. One flagged needsSaveAs gets an alert
                    // pointing to Save As and is not written.
                    if ( (composition == null) || (!composition.isReady())) {
                        Alert a = new Alert("Error", "Nothing to save",
                                null, null);
                        display.setCurrent(a);
                        return;
                    }
                    if (composition.needsSaveAs()) {
                        Alert a = new Alert("Error", "try \"Save As\"",
                                null, null);
                        display.setCurrent(a);
                        return;
                    }
                    // Writes back to the name the composition reports and retitles the form with
                    // it.
                    currentName = composition.getFileName();
                    try {
                        hub.bindFileAccess();
                        composition.save(currentName);
                        composition.setTitle(currentName);
                    } catch (Exception e) {
                        Alert a = new Alert("Error", e.getMessage(),
                                null, null);
                        display.setCurrent(a);
                    }
                    break;
                }
                case 3: //SaveAs
                {
                    if ( (composition == null) || (!composition.isReady())) {
                        Alert a = new Alert("Error", "Nothing to save",
                                null, null);
                        display.setCurrent(a);
                        return;
                    }
                    hub.bindFileAccess();
                    final String defaultFolder = "/Sounds/";
                    // A new save-mode chooser is built each time; unlike the Open chooser, it is
                    // not kept in a field.
                    final FileChooser chooserForSave = new FileChooser(
                            mainList,
                            defaultFolder,
                            true, hub.getFileAccess());
                    chooserForSave.setListener(new ChooserCallback() {
                        public void onClose() {
                            // A null folder means the chooser was cancelled. Otherwise the
                            // suggested name is the file name without its folder or extension:
                            // "/Sounds/song.mid" gives p=7, q=12 and "song". A name with no dot
                            // keeps everything after the last slash.
                            if (chooserForSave.getCurrentFolder() != null) {
                                currentName = composition.getFileName();
                                int p = currentName.lastIndexOf('/');
                                int q = currentName.lastIndexOf('.');
                                if (q == -1) {
                                    q = currentName.length();
                                }
                                currentName = currentName.substring(p +
                                        1, q);
                                // At most 32 characters, with no input constraint (0).
                                saveBox = new TextBox("Save As ..",
                                        currentName, 32, 0
                                        );
                                saveBox.addCommand(cmdSave);
                                saveBox.addCommand(cmdCancel);
                                saveBox.setCommandListener(new
                                        CommandListener() {
                                    public void commandAction(Command c, Displayable s) {
                                        if (c == cmdSave) {
                                            try {
                                                // In save mode selectedName stays empty, so
                                                // getSelectedPath is just the folder: "/Sounds/" and
                                                // " tune " give "/Sounds/tune.MID".
                                                currentName =
                                                        chooserForSave.
                                                        getSelectedPath()
                                                        + saveBox.getString().trim() +
                                                        ".MID";
                                                composition.save(currentName);
                                                composition.setTitle(
                                                        "" + currentName);
                                                // Reached only after a successful write; clearing
                                                // the flag lets plain Save go ahead instead of
                                                // pointing to Save As.
                                                composition.setNeedsSaveAs(false);
                                            } catch (Exception e) {
                                                Alert a =
                                                        new Alert("Error",
                                                        e.getMessage(),
                                                        null, null);
                                                display.setCurrent(a);
                                            }
                                        } else {
                                            // Cancel on the save box returns straight to the main
                                            // list.
                                            showAlert( (Alert) null);
                                        }
                                    }
                                });
                                display.setCurrent(saveBox);
                            } else {
                                showAlert( (Alert) null);
                            }
                        }
                    });
                    break;
                }
                case 4: { //site info
                    HelpForm about = new HelpForm(this, mainList);
                    display.setCurrent(about);
                    break;
                }
                case 5: {
                    // Resume only shows a ready composition; otherwise the menu stays as it is.
                    if (composition != null && composition.isReady()) {
                        display.setCurrent(composition);
                    }
                    break;
                }
                case 6: { //Exit
                    midlet.notifyDestroyed();
                    break;
                }
                default: {
                    mainList.getString(i);
                    display.setCurrent(composition);
                }
            }

        }
    }

    public void setComposition(String s) {
        // Requires a composition to exist; composition is null until New or Open has built one.
        composition.setText(s);
    }

    public MidiController getHub() {
        return hub;
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    /**
     * With an alert, the main list follows once the alert is dismissed; with null, the main list
     * is shown directly, as the cancel paths do.
     */
    public void showAlert(Alert a) {
        if (a != null) {
            display.setCurrent(a, mainList);
        } else {
            display.setCurrent(mainList);
        }
    }

    public Displayable getMainMenu() {
        return mainList;
    }
}
