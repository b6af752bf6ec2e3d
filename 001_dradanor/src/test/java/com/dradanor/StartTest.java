package com.dradanor;

import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest {
    @Test
    public void splashThenMainMenu() throws Exception {
        Phone.boot();
        assertNotNull(MixerMain.midlet);
        List menu = (List) Phone.current();
        assertEquals("Меню", menu.getTitle());
        assertEquals(7, menu.size());
        assertEquals("DradaNor.com", menu.getString(4));
    }
}
