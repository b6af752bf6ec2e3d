/*
 * Each paint fills the screen black, draws the logo in the centre and queues run through
 * callSerially. run builds the MenuController once and then pads the splash to at least one
 * second.
 */
package com.dradanor;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// splash screen showing the logo while the application is being created
public class SplashCanvas extends Canvas implements Runnable {    
	
    private Image logo;
    
    private MIDlet midlet;

    private MenuController app;

    public SplashCanvas(MIDlet aMidlet) {        	
    	
    	midlet = aMidlet;    	    	
    
		try {
			// If the logo fails to load, an alert is shown and paint skips the logo.
			logo = Image.createImage("/com/dradanor/img/DradaNor.PNG");
		} catch (IOException e) {
			Alert al= new Alert("Error", e.toString(), null, null);
            Display.getDisplay(midlet).setCurrent(al);
		}
        
    }
    
	public void run() {
		// Each paint queues this; only the first creates the menu.
		if (app != null)
			return;
        try {
        	long t1 = System.currentTimeMillis();
        	// If creation takes 300 ms, the thread sleeps the remaining 700 ms. Because
        	// callSerially runs this on the event thread, painting and input wait during the
        	// sleep.
        	app = new MenuController();
        	long t2 = System.currentTimeMillis();
        	if (t2 - t1 < 1000) {
        		Thread.sleep(1000 - (t2 - t1));
        	}
        } catch(Exception e) {        	
			Alert al= new Alert("Error", e.toString(), null, null);
            Display.getDisplay(midlet).setCurrent(al);
        }		
	}
	
    protected void paint(Graphics aGraphics) {       
        aGraphics.setColor(0x000000);
        aGraphics.fillRect(0, 0, getWidth(),getHeight());
        if (logo != null)
        	aGraphics.drawImage(logo, getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);   
        // Queues run after every repaint; only the first call does any work.
        Display.getDisplay(midlet).callSerially(this);
    }
}
