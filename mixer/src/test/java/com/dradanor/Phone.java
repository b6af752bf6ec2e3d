package com.dradanor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

import static org.junit.Assert.assertTrue;

/**
 * Boots MixerMain once in MicroEmulator's Headless mode and works its screens as a user does:
 * choosing list items and commands by their labels.
 */
final class Phone {
    /**
     * Static, so every test class in the JVM shares one booted emulator.
     */
    static MenuController controller;

    static synchronized MenuController boot() throws Exception {
        // Only the first call boots; every later call returns the same controller.
        if (controller == null) {
            File home = new File(System.getProperty("user.home"), ".microemulator/filesystem");
            // The file roots must exist before boot: c, with the gallery folder that playback
            // renders into, and e.
            new File(home, "c/predefgallery").mkdirs();
            new File(home, "e").mkdirs();
            // Registered as the emulator's JSR-75 extension, the FileConnections are counted while
            // open (openFileConnections); the Samsung phone has no JSR-75.
            String files = "org.microemu.cldc.file.FileSystem";
            Headless.main(Phone.class.getResource("/" + files.replace('.', '/') + ".class") == null
                    ? new String[] { "--usesystemclassloader", "com.dradanor.MixerMain" }
                    : new String[] { "--usesystemclassloader", "--impl", files, "com.dradanor.MixerMain" });
            // display is set once MixerMain has started, and no screen can be read before that.
            waitFor(() -> MenuController.display != null);
            // The first List shown is the main menu, and its listener is the controller.
            controller = (MenuController) listener(screen(d -> d instanceof List));
        }
        return controller;
    }

    /** Shows the main menu and picks item i. */
    static void mainMenu(int i) throws Exception {
        List menu = (List) controller.getMenuList();
        // setCurrent takes effect later, so the wait makes the selection land on the menu that is
        // shown.
        MenuController.display.setCurrent(menu);
        waitFor(() -> current() == menu);
        menu.setSelectedIndex(i, true);
        // Goes straight to the controller with SELECT_COMMAND, as choosing an item does.
        controller.commandAction(List.SELECT_COMMAND, menu);
    }

    /** New from the main menu: the song form once it is loaded. */
    static SongEditorForm newSong() throws Exception {
        SongEditorForm old = controller.compositionForm;
        mainMenu(0);
        return loaded(old);
    }

    /** A song form other than old once it is loaded and on screen: its load queues the switch. */
    static SongEditorForm loaded(SongEditorForm old) throws Exception {
        // An array, so the lambda can keep the form it matched.
        SongEditorForm[] form = new SongEditorForm[1];
        // A form is assigned before its load ends, so the wait needs both a new form and isLoaded.
        waitFor(() -> (form[0] = controller.compositionForm) != old && form[0] != null && form[0].isLoaded());
        // The load queues the switch to the form, and settle lets it run before the screen is
        // checked.
        settle();
        waitFor(() -> current() == form[0]);
        return form[0];
    }

    /** Waits until the event thread has run what was queued before, such as a switch of screen. */
    static void settle() throws Exception {
        // callSerially runs after everything already queued, so the latch opens only once those
        // have run.
        CountDownLatch done = new CountDownLatch(1);
        MenuController.display.callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** New, with a violin on channel 0 playing one note: "0:67:90:120". */
    static SongEditorForm newSongWithANote() throws Exception {
        SongEditorForm form = newSong();
        addInstrument(form, 41);
        form.song.addNote(0, (byte) 0, (byte) 67, (byte) 90, 120, false);
        form.song.addNoteOff(120, (byte) 0, (byte) 67, 120);
        return form;
    }

    /** Add instrument: list item i is General MIDI program i - 1. */
    static void addInstrument(SongEditorForm form, int i) throws Exception {
        MenuController.display.setCurrent(form);
        waitFor(() -> current() == form);
        command("Добавить инструмент");
        select(screen(d -> d instanceof SongEditorForm.InstrumentList), i);
        waitFor(() -> current() == form);
    }

    /** The folder the file browser on screen has listed, or null. */
    static String browserPath() {
        return pathOf(current());
    }

    private static String pathOf(Displayable d) {
        // The browser shows its folder in the ticker; without a ticker it has not listed anything
        // yet.
        return d instanceof FileBrowser && d.getTicker() != null ? d.getTicker().getString() : null;
    }

    /** Waits for the file browser to list path, then picks the entry with this name. */
    static void browse(String path, String name) throws Exception {
        // Matching the ticker makes sure a browser still showing the previous folder is not used.
        List list = (List) screen(d -> path.equals(pathOf(d)));
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(name)) {
                select(list, i);
                return;
            }
        // Names must match exactly, and folders keep their trailing slash, as in "c/".
        throw new AssertionError(name + " not listed in " + path);
    }

    /** Save As into the first root under this name, until the save is reported. */
    static void saveAs(String name) throws Exception {
        mainMenu(3);
        browse("/", "c/");
        command(screen(d -> "/c/".equals(pathOf(d))), "Сохранить здесь");
        TextBox box = (TextBox) screen(d -> d instanceof TextBox);
        box.setString(name);
        command(box, "Сохранить");
        waitFor(() -> "Сохранено".equals(current().getTitle()));
    }

    /** Open of a file in the first root: the song form once it is loaded. */
    static SongEditorForm open(String name) throws Exception {
        SongEditorForm old = controller.compositionForm;
        mainMenu(1);
        // A browser that ended with a choice opens again in its folder.
        waitFor(() -> browserPath() != null);
        if ("/".equals(browserPath()))
            browse("/", "c/");
        browse("/c/", name);
        return loaded(old);
    }

    /** The MMAPI player of the playback Callback, or null. */
    static Player player() throws Exception {
        return (Player) field(field(controller.getSongManager(), "playback"), "player");
    }

    /** The FileConnections that MicroEmulator counts as open. */
    static int openFileConnections() throws Exception {
        return ((java.util.List) field(ImplFactory.getCGFImplementation("file://"), "openConnection")).size();
    }

    /** A field of an object, for what the phone's player holds. */
    static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared by the target's own class, not those of its
        // superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The song that playback rendered into the phone's temporary folder. */
    static Project rendered() throws Exception {
        // A new sequencer, so this parse leaves the playback's sequencer alone.
        return new Sequencer(controller.getSongManager(), new JsrFileStorage())
                .parseSong("/c/predefgallery/predeftones/dradanor.mid");
    }

    /** The first note of a track, past the meta events. */
    static Event firstNote(EventList track) {
        Event e = track.first();
        // Gives null when the track holds only meta events or nothing at all.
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

    /** Picks item i of the list. */
    static void select(Displayable list, int i) throws Exception {
        ((List) list).setSelectedIndex(i, true);
        // SELECT_COMMAND goes to the list's own listener, as a press of the select key would.
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    /** Gives the current screen's command with this label. */
    static void command(String label) throws Exception {
        command(current(), label);
    }

    /** Gives this screen's command with this label. */
    static void command(Displayable d, String label) throws Exception {
        // The commands are read by reflection, because LCDUI has no public getter for them.
        Vector commands = (Vector) invoke(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first command whose label matches exactly is the one given.
            if (c.getLabel().equals(label)) {
                listener(d).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Waits for an alert and gives its text. */
    static String alertText() throws Exception {
        return ((Alert) screen(d -> d instanceof Alert)).getString();
    }

    /** Waits for a screen that passes the check and gives that same screen. */
    static Displayable screen(Predicate<Displayable> check) throws Exception {
        Displayable[] seen = new Displayable[1];
        // Keeps the screen that passed, because current() may change before the method returns.
        waitFor(() -> check.test(seen[0] = current()));
        return seen[0];
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        // The condition is checked once before any sleep, then up to 200 more times 50 ms apart,
        // about 10 seconds.
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            met = condition.call();
        }
        assertTrue("timed out; screen: " + current(), met);
    }

    private static Object invoke(Object target, String name) throws Exception {
        // Looked up on Displayable, because getDeclaredMethod does not find methods declared in a
        // superclass of the target's class.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
