package com.dradanor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Boots MixerMain once in MicroEmulator's Headless mode and works its screens as a user does:
 * choosing list items and commands by their labels.
 */
final class Phone {
    static MenuController controller;

    static synchronized MenuController boot() throws Exception {
        if (controller == null) {
            File home = new File(System.getProperty("user.home"), ".microemulator/filesystem");
            new File(home, "c/predefgallery").mkdirs();
            new File(home, "e").mkdirs();
            Headless.main(new String[] { "--usesystemclassloader", "com.dradanor.MixerMain" });
            waitFor(() -> MenuController.display != null && current() instanceof List);
            controller = (MenuController) listener(current());
        }
        return controller;
    }

    /** Shows the main menu and picks item i. */
    static void mainMenu(int i) throws Exception {
        List menu = (List) controller.getMenuList();
        MenuController.display.setCurrent(menu);
        waitFor(() -> current() == menu);
        menu.setSelectedIndex(i, true);
        controller.commandAction(List.SELECT_COMMAND, menu);
    }

    /** New from the main menu: the song form once it is loaded. */
    static SongEditorForm newSong() throws Exception {
        mainMenu(0);
        return loaded();
    }

    static SongEditorForm loaded() throws Exception {
        waitFor(() -> current() instanceof SongEditorForm && ((SongEditorForm) current()).isLoaded());
        return (SongEditorForm) current();
    }

    /** New, with a violin on channel 0 playing one note: "0:67:90:120". */
    static SongEditorForm newSongWithANote() throws Exception {
        SongEditorForm form = newSong();
        addInstrument(form, 41);
        form.song.addNote(0, (byte) 0, (byte) 67, (byte) 90, 120, false);
        form.song.addNoteEvent(120, (byte) 0, (byte) 67, 120);
        return form;
    }

    /** Add instrument: list item i is General MIDI program i - 1. */
    static void addInstrument(SongEditorForm form, int i) throws Exception {
        MenuController.display.setCurrent(form);
        command("Добавить инструмент");
        waitFor(() -> current() instanceof SongEditorForm.InstrumentList);
        select(i);
        waitFor(() -> current() == form);
    }

    /** The folder the file browser on screen has listed, or null. */
    static String browserPath() {
        Displayable d = current();
        return d instanceof FileBrowser && d.getTicker() != null ? d.getTicker().getString() : null;
    }

    /** Waits for the file browser to list path, then picks the entry with this name. */
    static void browse(String path, String name) throws Exception {
        waitFor(() -> path.equals(browserPath()));
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(name)) {
                select(i);
                return;
            }
        throw new AssertionError(name + " not listed in " + path);
    }

    /** Save As into the first root under this name, until the save is reported. */
    static void saveAs(String name) throws Exception {
        mainMenu(3);
        browse("/", "c/");
        waitFor(() -> "/c/".equals(browserPath()));
        command("Сохранить здесь");
        waitFor(() -> current() instanceof TextBox);
        ((TextBox) current()).setString(name);
        command("Сохранить");
        waitFor(() -> "Сохранено".equals(current().getTitle()));
    }

    /** Open of a file in the first root: the song form once it is loaded. */
    static SongEditorForm open(String name) throws Exception {
        Displayable old = controller.compositionForm;
        mainMenu(1);
        // A browser that ended with a choice opens again in its folder.
        waitFor(() -> browserPath() != null);
        if ("/".equals(browserPath()))
            browse("/", "c/");
        browse("/c/", name);
        waitFor(() -> controller.compositionForm != old);
        return loaded();
    }

    /** The MMAPI player of the playback Callback, or null. */
    static Player player() throws Exception {
        return (Player) field(field(controller.getSongManager(), "playback"), "player");
    }

    /** A field of an object, for what the phone's player holds. */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The song that playback rendered into the phone's temporary folder. */
    static Project rendered() throws Exception {
        return new Sequencer(controller.getSongManager(), new JsrFileStorage())
                .parseSong("/c/predefgallery/predeftones/dradanor.mid");
    }

    /** The first note of a track, past the meta events. */
    static Event firstNote(EventList track) {
        Event e = track.first();
        while (e instanceof BinaryChunk)
            e = e.next;
        return e;
    }

    static Displayable current() {
        return MenuController.display.getCurrent();
    }

    static CommandListener listener(Displayable d) throws Exception {
        return (CommandListener) invoke(d, "getCommandListener");
    }

    /** Picks item i of the current list. */
    static void select(int i) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    /** Gives the current screen's command with this label. */
    static void command(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) invoke(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                listener(d).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Waits for an alert and gives its text. */
    static String alertText() throws Exception {
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++)
            Thread.sleep(50);
        assertTrue("timed out; screen: " + current(), condition.call());
    }

    private static Object invoke(Object target, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
