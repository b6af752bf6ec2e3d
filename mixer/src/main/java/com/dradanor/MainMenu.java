/*
 * A form with four commands for loading or saving a song. Download reuses or builds a FileBrowser
 * over the song manager's cache; when the browser stops with a selection, the old SongEditorForm
 * is released and a new one is built for that path and started on its own thread. Open URL takes
 * an address from a text box and runs the same load sequence. Upload asks for a name and saves the
 * current song as name plus ".MID". Every action first calls bindCache on the song manager, and
 * the static currentName holds the last name chosen or typed.
 */
package com.dradanor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MainMenu extends Form implements CommandListener {
	
    private static Command downloadCommand = new Command("Download", Command.ITEM, 1);
    private static Command openUrlCommand  = new Command("Open URL", Command.ITEM, 1);
	private static Command uploadCommand  = new Command("Upload", Command.ITEM, 1);
    private static Command backCommand  = new Command("Back", Command.ITEM, 1);
	
    private Displayable previous;
    private MenuController app;
    /**
     * Kept between downloads so a browser that already has a selection is shown again instead of
     * rebuilt; set back to null after a failed load.
     */
    private FileBrowser fileBrowser = null;    
    /**
     * Static, so its value is shared by every MainMenu instance.
     */
    private static String currentName;

    public MainMenu(MenuController aMaster, Displayable returnForm) {
        super("songs.example");
        previous = returnForm;
        app = aMaster;        
		append("You may:\n* Open MIDI file by URL;\n* Download and upload file on www.songs.example");
		addCommand(downloadCommand);
		addCommand(openUrlCommand);
		addCommand(uploadCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

	public void commandAction(Command c, Displayable disp) {
        if (c == downloadCommand) {        	
        	app.getSongManager().bindCache();            
        	            
        	// A new browser rooted at "/" is built when none exists or when the old one has no
        	// selection.
        	if (fileBrowser!= null && fileBrowser.getSelectedPath() != null) {
				app.display.setCurrent(fileBrowser);
			} else {
        		fileBrowser = new FileBrowser(this, "/", false,app.getSongManager().getCache());                		
        		fileBrowser.setListener(new Stoppable() {
					// Called when the browser finishes; with no selection it shows
					// app.showAlert(null) and loads nothing.
					public void stop() {
						app.getSongManager().bindCache();
						if (fileBrowser.getSelectedPath() != null) {
                            try {
                                // The old form is released and its reference dropped before
                                // System.gc(), so its memory can be reclaimed before the new form
                                // is allocated.
                                if (app.compositionForm!=null) {
                                    app.compositionForm.releaseSong();
                                }
                                // create new song
                                app.compositionForm = null;
                                System.gc(); // release min memory                                
                                // The menu is made current first, so an Alert raised by a failing
                                // constructor returns to the menu when dismissed.
                                app.display.setCurrent(MainMenu.this);
                                currentName = fileBrowser.getSelectedPath();                                                                                                
                                app.compositionForm = new SongEditorForm(app, currentName, MainMenu.this);
                                app.compositionForm.setNewSong(true); 
                                app.display.setCurrent(app.compositionForm);
                                (new Thread(app.compositionForm)).start();
                            } catch(Exception e) {
                                Alert al = new Alert("songs.example: Error", "Open:\n" + e.getMessage(), null, null);                                
                                app.display.setCurrent(al);                                
                                if (app.compositionForm!=null) {
                                    app.compositionForm.releaseSong();
                                }                               
                                app.compositionForm = null;
                                fileBrowser = null;
                            }
                        } else {
                           app.showAlert(null);
                        }        				
					}        			
        		});        		
        	} 				
        } else if (c == openUrlCommand) {
        	app.getSongManager().bindCache();            
        	currentName = "http://";
			final TextBox tb = new TextBox(
					"Open by URL", 
					currentName, 
					128, 
					TextField.ANY);
			tb.addCommand(app.openCommand);
			tb.addCommand(app.cancelCommand);
			tb.setCommandListener(new CommandListener() {
				public void commandAction(Command command, Displayable displayable) {
					if (command == app.openCommand) {
				        try {
				            // Same release, construct and start sequence as Download; on failure
				            // the file browser is left as it was.
				            if (app.compositionForm!=null) {
                                app.compositionForm.releaseSong(); // close old form
				            }
                            app.compositionForm = null;
				        	System.gc();
				        	app.display.setCurrent(MainMenu.this);				  
                            currentName = tb.getString();                                                                                                
                            app.compositionForm = new SongEditorForm(app, currentName, MainMenu.this);
                            app.compositionForm.setNewSong(true);
                            app.display.setCurrent(app.compositionForm);
                            (new Thread(app.compositionForm)).start();
                        } catch(Exception e) {
                            Alert al= new Alert("Open by URL: Error", "Open:\n" + e.getMessage(), null, null);
                            app.display.setCurrent(al);                           
                            if (app.compositionForm!=null) {
                                app.compositionForm.releaseSong();
                            }
                            app.compositionForm = null;                            
                        }	
					}  else {				
						app.display.setCurrent(MainMenu.this);
					}
				}
			});			     
			app.display.setCurrent(tb);
        } else if (c == uploadCommand) {            				
			app.getSongManager().bindCache();            			
			// Without a loaded song an alert is shown and no text box opens.
			if (app.compositionForm==null) {
				Alert al= new Alert("Warning", "Nothing to save", null, null);
				app.display.setCurrent(al);   
				return;
			}
			
			currentName = app.compositionForm.getSongName();
			// Strips the folder and extension, e.g. "/music/song.mid" becomes "song". With no '/',
			// k is -1 and the start is 0. With no '.' after the last '/', the whole name is kept.
			int k = currentName.lastIndexOf('/');
			int j = currentName.lastIndexOf('.');
			if (j<=k) j = currentName.length();
			currentName = currentName.substring(k + 1, j);                      			
			// TextBox throws IllegalArgumentException when its initial text is longer than its
			// 32-character limit, so the stripped name must fit.
			final TextBox textBoxSave = new TextBox(
					"Save As ..",
					currentName,
					32, 
					TextField.ANY);
			textBoxSave.addCommand(app.saveCommand);
			textBoxSave.addCommand(app.cancelCommand);
		    textBoxSave.setCommandListener(new CommandListener() {
				public void commandAction(Command command, Displayable displayable) {
					if (command == app.saveCommand) {
			        	try {
			        		// The typed name is trimmed and ".MID" is appended, so " song " is
			        		// saved as "song.MID". The title and the new-song flag change only
			        		// when saveSongAs returns normally.
			        		currentName = "" + textBoxSave.getString().trim()+".MID";
			                app.compositionForm.saveSongAs(currentName);				                                                                                                                                        				                
			                app.compositionForm.setTitle(currentName);				                                        				                            			                
			                app.compositionForm.setNewSong(false);				                    
			            } catch (Exception e) {
			                // Shown without a next screen, so the alert returns to the Save As
			                // text box.
			                Alert al= new Alert("Error", "(songs.example)Save:\n" + e.getMessage(), null, null);
			                app.display.setCurrent(al);	                   
			            }		          
					}  else {				
						app.display.setCurrent(MainMenu.this);
					}
				}
			});			     
			app.display.setCurrent(textBoxSave);
        } else if (c == backCommand) {        	
            app.display.setCurrent(previous);
        }
    }
}
