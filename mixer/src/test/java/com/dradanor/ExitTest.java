package com.dradanor;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a phone of its own. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.boot();
        Phone.mainMenu(6);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MixerMain.midlet);
    }
}
