package com.dradanor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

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
        menu.setSelectedIndex(i, true);
        controller.commandAction(List.SELECT_COMMAND, menu);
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

    static String alertText() {
        return current() instanceof Alert ? ((Alert) current()).getString() : null;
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
