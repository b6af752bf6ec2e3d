/*
 * Builds the application's main menu as an implicit list and dispatches each selection: start a
 * new song, open one through a file browser, save in place or under a new name, show a secondary
 * menu, return to the editor, or exit. The constructor must run first, because it creates the
 * shared commands and the static Display that every other method uses, then shows the menu and
 * creates the CommandRunner. The file actions stop that runner's playback and bind its file access
 * before they touch files. The current SongEditorForm is held in compositionForm; New and Open
 * release and replace it, and both saves require it to be loaded. Browser and text-box results
 * arrive later through callbacks, which update the same form and title fields.
 */
package com.dradanor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Registered as listener only on the menu list; the browsers and the Save As text box report
 * through their own listeners.
 */
public class MenuController implements CommandListener {
   
    public static Command selectCommand;
    
    public static Command exitCommand;
    
    public static Command backCommand; 
    
    /**
     * Reassigned each time a MenuController is constructed; the Save As text box compares the
     * pressed command with this field by identity, so both must see the same instance.
     */
    public static Command saveCommand;
    
    public static Command openCommand;
    
    public static Command helpCommand;
    
    public static Command cancelCommand;
    
    private Command newCommand;
    
    private Form optionsForm = null;
    
    private ImageItem  imageItem = null;
    
    private TextBox inputBox = null;
    
    private TextBox nameBox = null;
    
    /** TextBox asking for the file name on "save as" */
    private TextBox saveTextBox = null;
    
    private TextBox titleBox = null;
    
    /** Main menu list built from menuLabels */
    private List menuList = null;
    
    private String[] mainMenuLabels = { "Меню", "Выход", "О программе" };
    
    /** Item 0 = New, 1 = Open, 2 = Save, 3 = Save As, 4 = DradaNor.com, 5 = Continue, 6 = Exit */
    private String[] menuLabels ={ "Новый", "Открыть",  
                                   "Сохранить", "Сохранить как", "DradaNor.com", 
                                   "Продолжить", "Выход" };
    
    /** Current score's title for display     */
    private String currentTitle = "смешивание";

    /**
     * Null until the constructor runs; static so getDisplay() can hand it out without a controller
     * reference.
     */
    public static Display display = null;
   
    /**
     * Created anew by each showMenu() call; it also supplies the file system both browsers
     * navigate.
     */
    private CommandRunner songManager;
    
    /** Editor screen of the current song */
    public SongEditorForm compositionForm = null;
   
    private SplashCanvas dialogs;

    private MIDlet midlet = null;
    
    /** Can be used to load a new composition from a file */  
    private FileBrowser fileChooser = null;
    
    public MenuController() {        
        midlet = MixerMain.midlet;
        
        selectCommand = new Command( "Выбрать", Command.ITEM, 1 );
        exitCommand = new Command( "Выход", Command.EXIT, 1 );
        saveCommand = new Command( "Сохранить", Command.ITEM, 1 );
        openCommand = new Command( "Открыть", Command.ITEM, 1 );
        helpCommand = new Command( "Помощь", Command.ITEM, 1 );
        cancelCommand = new Command( "Отмена", Command.ITEM, 1 );
        
        // Obtained after the commands exist and before showMenu(), which needs it to show the
        // list.
        display = Display.getDisplay( midlet );
                        
        showMenu();
    }

    public static Display getDisplay() {
        return display;
    }

    public void showMenu() {
        // main menu list    
        menuList = new List( "Меню", List.IMPLICIT, menuLabels, null );
     
        display.setCurrent(menuList);
        menuList.setCommandListener(this);
        // Every showMenu() call replaces the runner, so later actions use the newest one.
        songManager = new CommandRunner( midlet, this );
    }
    
    /**
      * Notifies of command execution for each 
      * possible command/item action.
      *
      * @param command Command
      * @param displayable Displayable
      */
    public void commandAction( Command command,   
                               Displayable displayable ) 
    {
        // Only menu-list events are handled here; other screens use their own listeners.
        if( displayable == menuList ) {
            // main menu
            int selected = menuList.getSelectedIndex();
            switch( selected ) {
                case 0:
                    try {
                        // The previous song is released and its reference dropped before the new
                        // editor is built, so the garbage-collection request can reclaim it first.
                        if (compositionForm != null) {
                            compositionForm.releaseSong();
                        }
                        compositionForm = null;
                        System.gc();
                        
                        currentTitle = "новый микс";                         
                        // Playback is stopped and file access bound before the editor is replaced,
                        // as in Open and both saves.
                        songManager.stopPlayback();
                        songManager.bindFileAccess();
                        compositionForm = 
                            new SongEditorForm( this, menuList );

                        if (compositionForm == null) {
                            throw new Exception("compositionForm == null");
                        }
                        display.setCurrent( compositionForm );
                        // The editor is Runnable; running it on its own thread lets this callback
                        // return at once.
                        Thread th = new Thread( compositionForm );
                        th.start();
                    } catch( Exception e ) {
                        // An alert set this way returns to the screen that was current before it,
                        // normally the menu.
                        Alert alert = 
                            new Alert("Ошибка",e.getMessage(),null,null);
                        display.setCurrent( alert );
                    } 
                    break;
               case 1:     
                   songManager.stopPlayback();
                   songManager.bindFileAccess();

                   // The Open browser is kept between selections; it is rebuilt only when none
                   // exists or the last one ended without a selected path, otherwise it is
                   // refreshed and shown again.
                   if (fileChooser == null ||
                           fileChooser.getSelectedPath() == null) {
                       fileChooser   // Begin file browser.    
                       = new FileBrowser( menuList, "/", false,
                                   songManager.getFileSystem() );
                       fileChooser.setListener(  
                           new Stoppable() {
                               // Called by the browser when it finishes; a null selected path
                               // means nothing was chosen, so showAlert(null) returns to the menu.
                               public void stop() {
                                   if( fileChooser.getSelectedPath() != null ) {
                                       try {
                                           if (compositionForm != null) {
                                               compositionForm.releaseSong();
                                           }
                                           compositionForm = null;
                                           System.gc();

                                           // Making the menu current first means an error alert
                                           // raised below falls back to the menu rather than the
                                           // browser.
                                           display.setCurrent( menuList );

                                           // The full selected path is both the title and the file
                                           // the editor is built from.
                                           currentTitle = fileChooser.getSelectedPath();
                                           compositionForm = new SongEditorForm( MenuController.this,
                                                   currentTitle, menuList );
                                           display.setCurrent( compositionForm );
                                           Thread th = new Thread(compositionForm);
                                           th.start();
                                        
                                       } catch( Exception e ){
                                           Alert alert = 
                                               new Alert("Ошибка открытия", 
                                               e.getMessage(),null,null);
                                           display.setCurrent( alert );
                                           // A form that failed midway is released so that
                                           // Continue and the saves find no song.
                                           if (compositionForm != null) {
                                               compositionForm.releaseSong();
                                           }
                                           compositionForm = null;
                                       }
                                   } else {
                                       showAlert(null);              
                                   }
                               }
                           } );
                   } else {
                       fileChooser.refreshLater();
                       display.setCurrent(fileChooser);
                   }
                   break;
               case 2:
                   // Saving in place needs a loaded song that already has a file; a new song has
                   // none, so the user is told to use Save As.
                   if (compositionForm == null ||
                           !compositionForm.isLoaded()) {
                       Alert alert = new Alert("Ошибка",
                           "Нечего сохранять!", null, null);
                       display.setCurrent(alert);
                       return;
                   }
                   if (compositionForm.isNewSong()) {
                       Alert alert = new Alert("Ошибка",
                               "Попробуй <Сохранить как>",
                               null, null);
                       display.setCurrent(alert);                               
                       return;
                   }
                   currentTitle = compositionForm.getSongName();
                   try {
                       songManager.stopPlayback();
                       songManager.bindFileAccess();
                       // Writes back under the song's own name, which then becomes the form title.
                       compositionForm.saveSongAs(currentTitle);          
                       compositionForm.setTitle(currentTitle);
                   } catch (Exception e) {
                       Alert alert = new Alert("Ошибка", e.getMessage(), null, null);
                       display.setCurrent(alert);
                   }
                   break;
               case 3:
                   if (compositionForm == null ||
                           !compositionForm.isLoaded()) {
                       Alert alert = new Alert("Ошибка", 
                           "Нечего сохранять!", null, null);
                       display.setCurrent(alert);                               
                       return;
                   }
                   songManager.stopPlayback();
                   songManager.bindFileAccess();
                   // Unlike the Open browser, this one is built fresh on every Save As and gets
                   // the true flag.
                   final FileBrowser chooserForSave = 
                           new FileBrowser(menuList, "/", true,
                                songManager.getFileSystem());
                   chooserForSave.setListener(
                       new Stoppable() {
                           public void stop() {
                               // A null current path ends the save and returns to the menu.
                               if (chooserForSave.getCurrentPath() != null) {
                                   // save as...
                                   currentTitle = compositionForm.getSongName();
                                   // This derives the default name by dropping the directory and
                                   // extension. For "/music/song.mid", ind is 6 and ind2 is 11,
                                   // giving "song". Without a '.' after the last '/', the name runs
                                   // to the end of the string.
                                   int ind = currentTitle.lastIndexOf('/');
                                   int ind2 = currentTitle.lastIndexOf('.');
                                   if (ind2 <= ind) {
                                       ind2 = currentTitle.length();
                                   }
                                   currentTitle = currentTitle.substring(ind + 1, ind2);
                                   // get string for new name
                                   saveTextBox = new TextBox("Сохранить как..",
                                           currentTitle, 32, TextField.ANY);
                                   saveTextBox.addCommand(saveCommand);
                                   saveTextBox.addCommand(cancelCommand);
                                   saveTextBox.setCommandListener( 
                                       new CommandListener() {
                                           public void commandAction(Command c, Displayable d) { 
                                               if(c == saveCommand) {
                                                   try {
                                                       // The name is joined to the selected path with no
                                                       // separator added: for path "/music/" and text "song
                                                       // " the file is "/music/song.mid".
                                                       currentTitle = chooserForSave.getSelectedPath()
                                                               + saveTextBox.getString().trim()
                                                               + ".mid";
                                                       compositionForm.saveSongAs(currentTitle);
                                                       compositionForm.setTitle(currentTitle);
                                                       // Clearing the new-song flag lets plain Save write
                                                       // to this file later.
                                                       compositionForm.setNewSong(false);
                                                   } catch ( Exception e ) {
                                                       Alert alert = 
                                                           new Alert("Ошибка!", 
                                                               e.getMessage(), null, null);
                                                       display.setCurrent(alert);
                                                   }
                                               } else {
                                                   // Any other command, such as cancel, returns to the
                                                   // menu without saving.
                                                   showAlert(null);             
                                               }
                                           }
                                       });                                        
                                   display.setCurrent(saveTextBox);
                                                 
                               } else {
                                   showAlert(null);             
                               }
                           }
                       });
                   break;
               
               case 4: // DradaNor.com
                   MainMenu mainMenu = new MainMenu(this, menuList);
                   display.setCurrent(mainMenu);
                   break;
                                         
               case 5: // continue
                   // Without a loaded song, Continue does nothing and the menu stays on screen.
                   if (compositionForm != null && 
                           compositionForm.isLoaded()) {
                       display.setCurrent( compositionForm );
                   }
                   
                   break;               
               case 6: // exit
                   midlet.notifyDestroyed();
                   
                   break;
               default:
                   menuList.getString(selected);
                   display.setCurrent( compositionForm );
                   break;
            }
        }
    }
    
    /**
     * compositionForm must be set. The message is forwarded to its showError().
     */
    public void showError(String message) {
        compositionForm.showError(message);
    }

    public CommandRunner getSongManager() {
        return songManager;
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    /**
     * A null alert returns straight to the menu. Otherwise the menu appears after the alert is
     * dismissed. It is queued behind the screens set before it, such as a progress form, which
     * MicroEmulator would otherwise show over the alert.
     */
    public void showAlert(final Alert alert) {
        display.callSerially(new Runnable() { public void run() {
        if (alert != null) {
            display.setCurrent(alert, menuList);
        } else {            
            display.setCurrent(menuList);
        }
        }});
    }

    public Displayable getMenuList() {
        return menuList;
    }
    
}
