/*
 * Lists the tempo events of track 0 as "bar:beat:tick - bpm" rows and lets the user add, change or
 * delete them. The constructor reads the existing tempo chunks from the model. Each insert or edit
 * goes through a small form whose OK handler writes to the model, the entries vector and the
 * visible list together. The vector and the list stay index-aligned and sorted by event time, so
 * row i of the list always describes entries[i].
 */
package com.dradanor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class EventListScreen extends List implements CommandListener {    
    private Project model;
    private CommandRunner owner;
    private Displayable previous;
    /**
     * BinaryChunk tempo events, in the same order as the list rows; removeEventAt and the OK
     * handler update both together.
     */
    private Vector entries;      
    private static Command insertCommand = new Command("Вставка темпа", Command.ITEM, 1);
    private static Command deleteCommand = new Command("Удалить вставку", Command.ITEM, 1);
    private int ticksPerBar = 0;
    private int beatsPerBar = 4;
    private int denominator = 4;
    /**
     * Set to -1 when the form creates a new event; set to a row index when the form replaces that
     * row's event on OK.
     */
    private int selectedEventIndex = -1;
    
    public EventListScreen(Project aModel, CommandRunner aMaster, Displayable returnForm) {
        super("Темп", List.IMPLICIT);
        model = aModel;
        owner = aMaster;
        previous = returnForm;             
        entries = new Vector();
        beatsPerBar = model.getBeatsPerBar();
        denominator = 1 << model.getBeatPower();        
		// The tick length of one bar (tick / ticksPerBar gives the bar number). For example,
		// 96 * 4 * 4 / 4 = 384.
		ticksPerBar =  model.getShortResolution() * 4 * beatsPerBar / denominator;
    	addCommand(insertCommand);
    	addCommand(deleteCommand);
        addCommand(SongEditorForm.backCommand);
        setCommandListener(this);            
        for (Event n = model.getTrack(0).first(); n != null; n = n.next) {
        	// Only chunks with first byte 0xFF (-1 as a signed byte) and second byte 0x51, the
        	// MIDI tempo meta-event form, are listed. Bytes 3 to 5 are read as a big-endian 24-bit
        	// number: bytes 07 A1 20 give 0x07A120 = 500000.
        	if (n instanceof BinaryChunk) {
        		BinaryChunk c =	((BinaryChunk)n);        		
        		if (c.data[0] == -1)
        			if (c.data[1] == 0x51) {
                		int micros = 0;
                        for (int i = 3; i <= 5; i++)
                            micros = (micros << 8) | (c.data[i] & 0xFF);
        				entries.addElement(c);
        				append(describeEvent(n,micros),null);
        			}
        	}
        }
    }

    /**
     * Formats an event as bar, beat within the bar, and tick within the beat. With resolution 96
     * in 4/4, ticksPerBar is 384 and ticksPerDenominator is 96, so time 500 gives 500/384 = 1,
     * 2000/384 = 5 % 4 = 1, and 500 % 96 = 20, which reads "1:1:20".
     */
    private String describeEvent(Event ev,int micros) {    	
    	int numerator = beatsPerBar;
        int ticksPerDenominator = model.getShortResolution() * 4 / denominator;
        int bpm = Project.microsToBpm(micros);
        return "" + (ev.time / ticksPerBar) +
               ":" + ((ev.time * numerator / ticksPerBar) % numerator) +
               ":" + (ev.time % ticksPerDenominator) +
               " - " + bpm;
    }    

    private void showInsertForm(int bar, int tempo) {					      	
    	Form f = new Form("Вставка темпа");		
    	final TextField barField = new TextField("Скакого момента?",""+bar,4,TextField.NUMERIC);
        f.append(barField);
        final TextField tempoField = new TextField("Какой темп?",""+tempo,4,TextField.NUMERIC);
        f.append(tempoField);        
    	f.addCommand(SongEditorForm.okCommand);
    	f.addCommand(SongEditorForm.cancelCommand);
    	f.setCommandListener(new CommandListener() {
    		public void commandAction(Command command, Displayable displayable) {
    			if (command == SongEditorForm.okCommand) {
    				int micros, showBar;
    				try {
    					// An empty field throws before anything changes, and so does a tempo of 0:
    					// the list then comes back as it was.
    					int bpm = Integer.parseInt(tempoField.getString(),10);
						micros = Project.bpmToMicros(bpm);
						showBar= Integer.parseInt(barField.getString(),10);
    				} catch (RuntimeException e) {
    					owner.display.setCurrent(EventListScreen.this);
    					return;
    				}
    				// The old event is removed only after both fields have parsed, so an edit that
    				// fails to parse leaves it in place.
    				if (selectedEventIndex>= 0) {
    					removeEventAt(selectedEventIndex);       			
    				}
    				selectedEventIndex = -1;
    				int tick = ticksPerBar * showBar;
    				BinaryChunk c = model.createTempoEvent(tick, micros);					
					// Finds the first entry that is strictly later than the new tick, so an event
					// at the same tick as an existing one goes after it and the list stays
					// time-ordered.
					int index = 0;
					for (index = 0; index < entries.size(); index++ ) {
						BinaryChunk e = (BinaryChunk)entries.elementAt(index);              					
						if (e.time > tick)
							break;
					}					
					entries.insertElementAt(c,index);
					insert(index,describeEvent(c,micros),null);					
				}
    			// Reached after OK and after Cancel alike; Cancel leaves selectedEventIndex
    			// unchanged.
    			owner.display.setCurrent(EventListScreen.this);
    		}
    	});
    	owner.display.setCurrent(f);
    }    
    
    /**
     * Removes the event from the model, the vector and the list at the same index, keeping all
     * three in step.
     */
    private void removeEventAt(int index) {
    	model.removeGlobalEvent(((BinaryChunk)entries.elementAt(index)));
		entries.removeElementAt(index);		
		delete(index);
    }

	public void commandAction(Command aCommand, Displayable aDisplayable) {
        if (aCommand == insertCommand) {
        	selectedEventIndex = -1;
        	// A new event defaults to bar 0 at 120 bpm.
        	showInsertForm(0,120);
        } else if (aCommand == deleteCommand) {
            // Deletion is refused while only one entry remains, so at least one tempo event is
            // always kept.
            if (entries.size() > 1)
            	removeEventAt(getSelectedIndex());    
        } else if (aCommand == SongEditorForm.backCommand) {
            owner.display.setCurrent(previous);
        } else {
        	// Any other command, such as selecting a row of the implicit list, opens the form to
        	// edit that row.
        	int index = getSelectedIndex();
 			BinaryChunk c = (BinaryChunk)entries.elementAt(index);
	 		int micros = 0;
            for (int i = 3; i <= 5; i++)
                micros = (micros << 8) | (c.data[i] & 0xFF);           	
            int bpm = Project.microsToBpm(micros); 
            // Only the bar is shown, so an event at tick 500 with 384 ticks per bar appears as bar
            // 1 and is re-created at tick 384 when the form is confirmed.
            int showBar = c.time / ticksPerBar;
            selectedEventIndex = index;
        	showInsertForm(showBar,bpm);        		
        }
    }
}
