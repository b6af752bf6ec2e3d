/*
 * Booting leaves the main menu current: a list titled "Меню" with seven items, where item 4 is the
 * site entry that SiteTest opens.
 */
package com.dradanor;

import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void startShowsTheMainMenu() throws Exception {
        Phone.boot();
        List menu = (List) Phone.current();
        assertEquals("Меню", menu.getTitle());
        assertEquals(7, menu.size());
        assertEquals("DradaNor.com", menu.getString(4));
    }
}
