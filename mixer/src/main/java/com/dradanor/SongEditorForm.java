/*
 * Loads a song on a background thread and then presents it as a form: a choice group of the
 * channels that have an instrument assigned, plus a seek gauge. run switches to a memory progress
 * form, loads the song through the session, then openSong builds the items and commands.
 * commandAction first turns any gauge movement into a seek on the selected channel, then
 * dispatches the command to playback, a track editor, the instrument list, the volume or tempo
 * screens, or a time-signature dialog. saveSongAs writes the song on its own thread. Several
 * commands are public statics, so other screens can compare against the same objects.
 */
package com.dradanor;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SongEditorForm extends Form implements CommandListener, Runnable {
	/**
	 * Assigned in every constructor, so it refers to the most recently constructed form.
	 */
	public static SongEditorForm instance;

	private static final String newInstrumentName = "Новый инструмент";
	
	//число делений полосы перемотки
	private static final byte scaleFactor = 10;
	//кэш последнего выставленного положения полосы перемотки
	private byte lastSeekStep = 0; 
	
	
	MenuController menu;
	CommandRunner session;
	/**
	 * Assigned only in run, so methods that show screens depend on run having executed first.
	 */
	Display display;
	
	private Config viewState;
	/**
	 * Created lazily on first use and then retargeted with setChannel, so one note editor serves
	 * every non-percussion channel.
	 */
	private NoteTrackView channelEditor;
	private PercussionEditor percussionEditor;
	//редактор, открытый последним
	private NoteEditorCanvas currentEditor;
	
	Random random; //для случайной громкости при прослушивании инструмента
	
	/**
	 * Each entry pairs an instrument name with its channel number as the byte value; the selected
	 * byte is the channel that edit, seek and remove act on.
	 */
	ByteChoiceGroup instrumentChoice;  //инструменты
	
	/**
	 * Interactive gauge ranging from 0 to scaleFactor; each step is one tenth of the song.
	 */
	private Gauge seekGauge;

	private InstrumentList instrumentList=null;
	
	/**
	 * Null until run loads it; releaseSong checks for that.
	 */
	Project song;
	
	private VolumeForm volumeForm;
	private boolean playing; //проигрывается ли файл 
	private String songName;
	/**
	 * Becomes true only after openSong succeeds and the switch back to this form has been queued.
	 */
	private boolean loaded;



	private Command addInstrumentCommand     
		= new Command("Добавить инструмент", Command.ITEM, 1);
	private Command editTrackCommand         
		= new Command("Редактировать выбранную дорожку",Command.ITEM, 1); 
	private Command changeInstrumentCommand  
		= new Command("Поменять инструмент", Command.ITEM, 1);
	private Command removeInstrumentCommand  
		= new Command("Убрать инструмент", Command.ITEM, 1);
	private Command tempoVariationsCommand   
		= new Command("Вариации темпа", Command.ITEM, 1);
	private Command volumeCommand            
		= new Command("Громкость дорожек", Command.ITEM, 1);
	private Command sizeCommand              
		= new Command("Размер N/M", Command.ITEM, 1);
	private Command channelSettingsCommand   
		= new Command("Настройки канала", Command.ITEM, 1);
	
	/**
	 * Public so that other screens can add the same Command objects; listeners such as
	 * InstrumentList compare commands by identity.
	 */
	public static Command playCommand             
		= new Command("Играть", Command.ITEM, 1);
	public static Command playOriginalCommand             
		= new Command("Играть оригинал", Command.ITEM, 1);
	public static Command stopCommand             
		= new Command("Стоп", Command.ITEM, 1);
	
	private Command saveNoteCommand             
		= new Command("Сохранить разметку", Command.ITEM, 1);
	private Command replaceInstrumentCommand             
		= new Command("Поменять инструмент", Command.ITEM, 1);
	
	public static Command exitCommand             = new Command("Выход", Command.ITEM, 2);
	
	//form commands
	public static Command continueCommand        = new Command("Продолжить", Command.ITEM, 1);
	public static Command backCommand        = new Command("Назад", Command.ITEM, 1);
	public static Command cancelCommand        = new Command("Отмена", Command.ITEM, 1);
	public static Command okCommand        = new Command("OK", Command.ITEM, 1);
	
	//event editor commands
	public static Command helpCommand = new Command("Помощь", Command.ITEM,1);
	
	public static Command copyCommand = new Command("Копировать",Command.ITEM,1);
	public static Command pasteCommand = new Command("Вставить",Command.ITEM,1);
	
	private TextBox textBox=null;
	private boolean newSong=false;//если true, то композиция только создана
	/**
	 * The screen that backCommand returns to.
	 */
	private Displayable previous;
	
	public boolean isNewSong() {
		return newSong;
	}

	public void setNewSong(boolean newSong) {
		this.newSong = newSong;
	}
	
	//-----------------------------Обработчики----------------------------------
	
	
	
	public SongEditorForm(MenuController menu,Displayable previous) throws Exception{
		// Passes a null name, so the title falls back to "Новый"; newSong is set only after the
		// full constructor returns.
		this(menu,null,previous);
		newSong=true;
		
	}
	
	
	
	/**
	 * Nothing is loaded or built here; run must execute before the form has items, a display or a
	 * song.
	 */
	public SongEditorForm(MenuController menu,String songname,Displayable previous) throws Exception {
		super(songname!=null?songname:"Новый");
		this.menu=menu;
		this.previous=previous;
		session = this.menu.getSongManager();
		songName=songname;
		instance=this;
    }

	public void refreshSeek()
	{
		
		// Rounds the percent to the nearest gauge step: 47% gives (47+5)/10 = 5, and 44% gives
		// 49/10 = 4.
		seekGauge.setValue((song.getPositionPercent()+(scaleFactor/2))/scaleFactor);
		// Caching the step keeps the next commandAction from treating this programmatic change as
		// a user seek.
		lastSeekStep=(byte)seekGauge.getValue();
		
		display.setCurrent(this);
	}
	
	public boolean isLoaded(){ return loaded; }
	
	public void run()
	{
		display=Display.getDisplay(menu.getMidlet());
		MemoryProgressForm progressForm = new MemoryProgressForm("Открывается",session.getProgress(),menu.getMenuList(), session);
		display.setCurrent(progressForm);
		// Releases the session's player before loading begins.
		session.releasePlayer();
		
		// The progress form runs on its own thread while this thread does the blocking load.
		Thread thread=new Thread(progressForm); //запускаем расходомер памяти
		thread.start();
		
		try {
			song = session.loadSong(songName);
			openSong();
			// callSerially queues the switch back to this form on the UI event thread.
			display.callSerially(new Runnable() { public void run(){ display.setCurrent(SongEditorForm.this);} });
			loaded=true;
		}
		catch (Exception e)
		{	
			Alert alert = new Alert("Ошибка","Открыть:\n" + e, null, null);
			alert.setTimeout(Alert.FOREVER);
			// On failure the progress form is cancelled, and the alert stays until the user
			// dismisses it.
			progressForm.cancel();
			loaded=false;
			menu.showAlert(alert);
		}
	}
	
	public void releaseSong(){//по окончании работы
		// song is null if loading failed or run never executed.
		if (song!=null) song.release();
	}
	
	/**
	 * Resets the editors and the shared editor view position so nothing from a previous song carries
	 * over. Then it builds the form items and attaches the commands.
	 */
	private void openSong() throws Exception{
		random = new Random();
		viewState = new Config();
		channelEditor = null;
		percussionEditor = null;
		currentEditor = null;
		//сброс общего положения редакторов
		NoteEditorCanvas.scrollColumn = 0;
		NoteEditorCanvas.cursorColumn = 0;
			
		String[] instruments = song.getInstrumentNames();
		// Throwing here sends control to run's catch block, which shows an error alert.
		if (instruments==null) throw new Exception("instruments==null");
		instrumentChoice = new ByteChoiceGroup("Инструменты", instruments,enabledChannels());
		if (instrumentChoice==null) throw new Exception("choiseInstrument==null");
		append(instrumentChoice);
		seekGauge = new Gauge("Seek",true, scaleFactor,0);
		append(seekGauge);

		addCommand(editTrackCommand);
		addCommand(playCommand);
		addCommand(stopCommand);

		playing = false;
		
		addCommand(volumeCommand);
		addCommand(tempoVariationsCommand);
		addCommand(sizeCommand);
		addCommand(addInstrumentCommand);
		addCommand(changeInstrumentCommand);
		addCommand(removeInstrumentCommand);
		
		addCommand(backCommand);
		
		setCommandListener(this);
	}
	
//номера каналов, которым назначен инструмент (-127 - канал свободен)
private byte[] enabledChannels() {
	// Two passes over 16 slots: the first counts occupied slots and the second fills them in
	// ascending order, so occupied slots 0 and 9 give {0, 9}.
	int[] slots = song.getSlots();
	int cnt=0;
	for(int i=0;i!=16;i++){
		if (slots[i]!=Project.EMPTY_SLOT) cnt++;
	}
	byte[] names=new byte[cnt];
	int j=0;
	for(int i=0;i!=16;i++) if (slots[i]!=Project.EMPTY_SLOT) names[j++]=(byte)i;
	
	return names;
}
	
public void commandAction(Command command, Displayable displayable) 
	{
	// A gauge value that differs from the cached step means the user moved it; step 3 seeks to
	// 3*100/10 = 30 percent on the selected channel before any command runs.
	if (seekGauge.getValue()!=lastSeekStep)
	{
		byte channel=instrumentChoice.getSelectedByte();
		
		this.song.seekToPercent(seekGauge.getValue()*100/scaleFactor, channel);
		lastSeekStep=(byte)seekGauge.getValue();
	}

	if (command==playCommand) {
		try{
			session.playSong(song,1);
			if(playing==false)
			{
					playing=true;
			
			} 
		}
		catch(Exception e){ showError(""+e); }
		
	}else if (command==stopCommand) {playing=false;session.stopPlayback();
	}
	else if(command==editTrackCommand){

		byte channel=instrumentChoice.getSelectedByte();
		// When the choice yields -1, a diagnostic alert is shown instead of an editor.
		if (channel==-1)
		{
			Alert alert = new Alert("CompositionForm","getChannelFromInstrumName="+channel, null, null);
			display.setCurrent(alert);
			return;
		}
		// Channel 9 is the General MIDI percussion channel, so it gets the percussion editor; each
		// editor is created once per form and reused.
		if (channel==9) {
			if (percussionEditor==null) 
				percussionEditor=new PercussionEditor(menu, song);
			currentEditor=percussionEditor;
		}else{
			if (channelEditor==null)
				channelEditor=new NoteTrackView(menu, song, channel);
			else channelEditor.setChannel(channel);
			currentEditor=channelEditor;
		}
		display.setCurrent(currentEditor);
		
		// The view is refreshed after the editor becomes current, so it draws the newly selected
		// channel.
		currentEditor.refreshView();
	}else if(command==addInstrumentCommand){
		// One list serves both add and change; the mode is set on each command before the list is
		// shown.
		if (instrumentList==null) instrumentList=new InstrumentList(this);
		instrumentList.setInstrumentMode(true);
		display.setCurrent(instrumentList);
		
	}else if(command==changeInstrumentCommand){
		if (instrumentList==null) instrumentList=new InstrumentList(this);
		instrumentList.setInstrumentMode(false);
		display.setCurrent(instrumentList);
	}else if(command==removeInstrumentCommand){
		// The channel is read before deleteAt, because removing the item changes the selection.
		byte channel=instrumentChoice.getSelectedByte();
		instrumentChoice.deleteAt(instrumentChoice.getSelectedIndex());
		// The slot is marked free, which enabledChannels skips.
		song.setSlot(channel, Project.EMPTY_SLOT);
		// The range 0 to Integer.MAX_VALUE covers the whole track, so every note on the channel is
		// removed.
		song.removeNotes(0, Integer.MAX_VALUE, channel, (byte)-1, (byte)127);

	}else if(command==volumeCommand){
		// The volume form receives the channel numbers of all listed instruments.
		VolumeForm volumeForm=new VolumeForm(song, instrumentChoice.getValues(), session, this);
		display.setCurrent(volumeForm);
	}else if(command==tempoVariationsCommand){
		EventListScreen temptsForm = new EventListScreen(song, session,this);
		display.setCurrent(temptsForm);
		
	}else if(command==sizeCommand){
		Form sizeForm=new Form("Размер N/M");
		final TextField timeSignatureTFNumerator=
				new TextField("Числитель N",""+song.getBeatsPerBar(),2,TextField.NUMERIC);
		sizeForm.append(timeSignatureTFNumerator);
		// Entering 6 and 3 gives a 6/8 time signature.
		final TextField timeSignatureTFDenominator=
			new TextField("Знаменатель (степень двойки). Ставишь 2 - размер N/4  Ставишь 3 - размер N/8 ","" + song.getBeatPower(),1,TextField.NUMERIC);
		sizeForm.append(timeSignatureTFDenominator);
		sizeForm.addCommand(okCommand);
		sizeForm.addCommand(cancelCommand);
		sizeForm.setCommandListener(new CommandListener() { public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) 
		{	if (command==okCommand) {
				// An empty field makes parseInt throw NumberFormatException: the time signature
				// then stays as it was.
				try {
					song.setTimeSignature(Integer.parseInt(timeSignatureTFNumerator.getString(),10),Integer.parseInt(timeSignatureTFDenominator.getString(),10));
				} catch (NumberFormatException e) {
				}
			}
			// OK and Cancel both return to this form.
			display.setCurrent(SongEditorForm.this);
		}});
		session.display.setCurrent(sizeForm);
	}else if(command==backCommand){
		// Going back only switches the screen; the song stays loaded until releaseSong is called.
		menu.display.setCurrent(previous);

	}
}

	public void saveSongAs(final String name) throws Exception {
		// The title changes at once on the calling thread; the save itself happens on the new
		// thread.
		setTitle(name);

		new Thread(){
			public void run() {
				MemoryProgressForm progressForm = new MemoryProgressForm("Сохранение..",session.getProgress(),menu.getMenuList(), session);
				display.setCurrent(progressForm);
				session.releasePlayer();
				
				Thread thread=new Thread(progressForm); //запускаем расходомер памяти
				thread.start();
				
				// The name is set on the song before saveSong, so the saved data carries it.
				song.setName(name);
				try {	
					String message=session.saveSong(song, name);
					Alert alert = new Alert("Сохранено",message, null, null);
					alert.setTimeout(Alert.FOREVER);
					menu.showAlert(alert);
	
				} catch (Exception e) {
					Alert alert = new Alert("Сохранено","Ошибка:\n" + e.getMessage(), null, null);
					alert.setTimeout(Alert.FOREVER);
					// Only the failure path cancels the progress form before showing the alert.
					progressForm.cancel();
					menu.showAlert(alert);
				}
			}
		}.start();
	}

	public String getSongName() {
		// Returns the song's own name, which saveSongAs updates, not the name it was opened with.
		return song.getName();
	}

	public void showError(String message) {
		Alert alert = new Alert("Ошибка","Msg:\n" + message, null, null);
		// The alert uses the default timeout, and the display then returns to the screen that was
		// current before it.
		display.setCurrent(alert);
	}
		
	/**
	 * List of instruments from Config.instrumentNames. List index i stands for instrument i-1, so index 0
	 * gives -1. In add mode a free channel is taken for the choice. In change mode the selected
	 * channel's instrument is replaced.
	 */
	static class InstrumentList extends List {
		final SongEditorForm owner;
		
		public InstrumentList(SongEditorForm owner) {
			super("Инструменты", List.IMPLICIT,Config.instrumentNames, null);
			this.owner=owner;
			setInstrumentMode(true);
			addCommand(SongEditorForm.playCommand);
			addCommand(SongEditorForm.cancelCommand);
			setCommandListener(new CommandListener() { 
				public void commandAction(Command command, Displayable displayable) 
				{	if (command==SongEditorForm.playCommand){//проигрываем!
						// Masking with 0x7f keeps the random velocity in 0..127; for example,
						// nextInt -3 gives 125.
						byte rand=(byte)(owner.random.nextInt()&0x7f);
						owner.session.previewInstrument((byte)(getSelectedIndex()-1),rand,(byte)127);
						return;
					}
					if (command==SongEditorForm.cancelCommand) owner.display.setCurrent(owner);
					else 
					{
						if (instrumentMode==true){
							// allocateSlot returns the channel it assigned, or -1 when no slot can
							// be taken, which leads to the alert below.
							byte channel=owner.song.allocateSlot(getSelectedIndex()-1);
							if (channel!=-1)
								owner.instrumentChoice.appendByte(getString(getSelectedIndex()), channel);
							else{
								Alert alert = new Alert("Список инструментов","Невозможно", null, null);
								// The form follows the alert once it is dismissed.
								owner.display.setCurrent(alert, owner);
								return;
							}
								
						}else{
							byte channel=owner.instrumentChoice.getSelectedByte();
							// Change mode leaves the percussion channel and list entry 0
							// (instrument -1) untouched.
							if(channel!=-1 && channel!=9 && getSelectedIndex()!=0) {
								owner.instrumentChoice.setByte(owner.instrumentChoice.getSelectedIndex(),
											getString(getSelectedIndex()), (byte)channel);
								// The choice entry is updated first, then the song's slot is
								// reassigned to the chosen instrument.
								owner.song.setSlot(channel, getSelectedIndex()-1);
							}
						}
						owner.display.setCurrent(owner);
					}
				}});
		}
		/**
		 * true for add mode, false for change mode; the constructor starts in add mode.
		 */
		boolean instrumentMode;
		public void setInstrumentMode(boolean b) {
			instrumentMode=b;
		}
	}

}
