/*
 * Carrom game MIDlet. init loads saved settings from the "Carrom" record store into one GameState,
 * then builds the splash, the game canvas, one reusable MenuList and one reusable TextScreen.
 * Menus are driven by numeric screen ids, where a child id is parent * 10 + chosen index.
 * commandAction works out the next id from currentScreen, and switchScreen refills the shared list
 * or text screen for that id and shows it. The same GameState object is passed to CarromCanvas, so
 * sound, pause and practice flags set here are seen by the game. init must run before any screen,
 * command or sound method is used.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Carrom extends MIDlet implements CommandListener
{    
    private Display display;    
    private CarromCanvas gameCanvas;    
    SplashCanvas splashCanvas;    
    /**
     * Shared with CarromCanvas; holds the stored high score, the sound and music flags, and the
     * inProgress, paused and practice flags.
     */
    private GameState gameState;    
    /**
     * Id of the screen now shown. commandAction builds the next id as currentScreen * 10 + index
     * and the Back target as currentScreen / 10, so every switchScreen branch must store an id
     * whose digits match that path.
     */
    private int currentScreen;    
    /**
     * True when the top-level menu has a RESUME entry; when it is false, commandAction adds one to
     * top-level indexes so that each id stays the same.
     */
    private boolean hasResume;
    private MenuList menuList;
    private TextResources textResources;
    private Image textImage;
    Image menuImage;
    private Command okCommand;    
    private Command backCommand;    private Command exitCommand;    
    private Command selectCommand;
    private Command proceedCommand;
    private Image menuBackground;    
    Image carromStrip;    
    Image frontImage;
    private Player welcomePlayer;
    private Player foulPlayer;
    private Player missPlayer;
    private Player shotPlayer;
    private Player finalHousePlayer;
    private Player hitBorderPlayer;
    private Player hitGotPlayer;    
    Image leftArrow;
    Image rightArrow;
    /**
     * One TextScreen is reused for every text page (about, high score, disclaimer, help topics);
     * each page sets its own title and text and adds okCommand again.
     */
    private TextScreen highScoreScreen;        
    
    public final void init()
    {        
	hasResume = false;
	textImage = null;
	// selectCommand and okCommand are removed from their screen each time they fire, so the branch
	// that shows the next screen adds back the one it needs.
	okCommand = new Command("Ok",Command.OK,2);
	backCommand = new Command("Back",Command.CANCEL,1);
	exitCommand = new Command("Exit",Command.CANCEL,2);
	selectCommand = new Command("Select",Command.OK,1);
	proceedCommand = new Command("Proceed",Command.OK,1);
	carromStrip = null;
	highScoreScreen = null;
	display = Display.getDisplay(this);
	gameState = new GameState();
	
	try
	{
	    RecordStore rs;
	    // Fewer than three records means a new or incomplete store, so defaults are written with
	    // save(true). Otherwise the first byte of record 1 (sound) and record 2 (music) is 1 when
	    // enabled, and record 3 holds the serialized game state.
	    if((rs = RecordStore.openRecordStore("Carrom",true)).getNumRecords() < 3)
	    {
		rs.closeRecordStore();		
                gameState.highScore = 0;
		gameState.inProgress = false;
		gameState.paused = true;		
		gameState.soundDisabled = false;
		gameState.musicDisabled = false;
                
		gameState.save(true);                
	    }
	    else
	    {
		if(rs.getRecord(1)[0] == 1) gameState.soundDisabled = false;
		else gameState.soundDisabled = true;
		
		if(rs.getRecord(2)[0] == 1) gameState.musicDisabled = false;
		else gameState.musicDisabled = true;		
		
		gameState.deserialize(rs.getRecord(3));
		rs.closeRecordStore();

	    }
	}
	
	catch(Exception exc)
	{
	}
	
	splashCanvas = new SplashCanvas(this);	
	// The splash is made current before the game canvas and images are built, so it is requested
	// while the rest of init runs.
	switchScreen(0);		
	gameCanvas = new CarromCanvas(this,gameState);
	
	try
	{
	    // If any load throws, the images after it in this block are not assigned by this call.
	    menuBackground = Image.createImage("/menu.png");
	    Image.createImage("/selection.png");
	    textImage = Image.createImage("/txt.png");
	    menuImage = Image.createImage("/menu.png");
	    leftArrow = Image.createImage("/leftarrow.png");
	    rightArrow = Image.createImage("/rightarrow.png");
	    Image.createImage("/bt.png");	    
	    Image.createImage("/button-back.png");
	    carromStrip = Image.createImage("/carromstrip.png");
	    frontImage = Image.createImage("/front.png");
	}
        
	catch(Exception exc)
	{
	}
        
	// Created empty; setupMenu fills it each time a menu screen is shown.
	menuList = new MenuList(this,"Menu",null,null);	
	menuList.setCommandListener(this);        
	// Text pages are looked up by key ("About Us", "Disclaimer", "Theme", "To Play", "Scoring",
	// "Keys").
	textResources = new TextResources("/carrom.txt");        
	highScoreScreen = new TextScreen(this,"High score");
	highScoreScreen.setCommandListener (this);
    }
	
    public final void showMainMenu()
    {
	// The "RESUME" item appears only when gameState.inProgress is true, which shifts the index of
	// every other top-level item by one.
	hasResume = gameState.inProgress;
	
	// inProgress is read on each visit, so a game started or finished since the last visit adds or
	// removes RESUME.
	switchScreen(1);
    }
    
    /**
     * Refills the shared MenuList for menu id 1 (main), 11 (new game), 12 (info), 13 (sound) or 15
     * (help). Each case empties the list, appends labels in the order whose indexes commandAction
     * turns into child ids, and shows Exit only on the main menu and Back elsewhere. selectCommand
     * is added for every id, including an id that matches no case, which leaves the list as it
     * was.
     */
    private void setupMenu(int menuType)
    {
	switch(menuType)
	{
	    case 1:
		
		// count is read once because each removeItem(0) shrinks the list; 5 items give 5 removals
		// of index 0.
		for(int c = menuList.count,a=0;a<c;a++)
		{
                    menuList.removeItem(0);                    
		}
		
		menuList.title = "CARROM";
		
		try
		{
		    if(hasResume) menuList.appendItem("RESUME");                    
		    menuList.appendItem("NEW GAME");                    
		    menuList.appendItem("INFO");
		    menuList.appendItem("SOUND");                    
		    menuList.appendItem("ABOUT US");
		}
		
                catch(Exception e)
		{
		}
		
                menuList.removeCommand(backCommand);
		menuList.addCommand(exitCommand);
		break;
		
	    case 11:
		
		for(int c = menuList.count,a=0;a<c;a++)
		{
                    menuList.removeItem(0);
		}
		
		menuList.title = "NEW GAME";
		
		try
		{
		    // Index 0 leads to id 110 (practice off), index 1 to 111 (practice on).
		    menuList.appendItem("PUZZLE");
		    menuList.appendItem("PRACTICE");
		}
		
                catch(Exception e)
		{
		}
                
		menuList.removeCommand(exitCommand);
		menuList.addCommand(backCommand);
		break;
		
	    case 12:                
		
                for(int c = menuList.count,a=0;a<c;a++) 
		{
		    menuList.removeItem(0);
		}
		
		menuList.title = "INFO";
		
		try
		{
		    // These map to ids 120, 121 and 122.
		    menuList.appendItem("HIGH SCORE");
		    menuList.appendItem("HELP");
		    menuList.appendItem("DISCLAIMER");
		}
		
		catch(Exception e)
		{
		}
                
		menuList.removeCommand(exitCommand);
		menuList.addCommand(backCommand);		
		break;
		
	    case 13:
		
                for(int c = menuList.count,a=0;a<c;a++)
		{
                    menuList.removeItem(0);
		}
		
		menuList.title = "SOUND";
		
		try
		{
		    // Index 0 maps to 130 (sound on), index 1 to 131 (sound off).
		    menuList.appendItem("ON");
		    menuList.appendItem("OFF");
		}
		
                catch(Exception e)
		{
		}
                
		// Preselects OFF when sound is disabled; switchScreen does not reset the selection for id
		// 13, so this choice stays visible.
		if(gameState.soundDisabled) menuList.selectItem(1);                
                menuList.removeCommand(exitCommand);
		menuList.addCommand(backCommand);
		break;                
		
	    case 15:
		
		for(int c = menuList.count,a=0;a<c;a++)
		{
		    menuList.removeItem(0);
		}
		
		// Built under id 15, but switchScreen records it as 121, so its four topics map to ids
		// 1210 to 1213.
		menuList.title = "HELP";
		
		try
		{
		    menuList.appendItem("THEME");
		    menuList.appendItem("TO PLAY");
		    menuList.appendItem("SCORING");
		    menuList.appendItem("KEYS");
		}
		
                catch(Exception e)
		{
		}
		
                menuList.removeCommand(exitCommand);
		menuList.addCommand(backCommand);
		break;                
	}
        
	menuList.addCommand(selectCommand);
    }
    
    /**
     * Draws str with a 10x14 bitmap font from textImage. Letters from 'A' up use cells counted
     * from 0 (A=0, B=1), and digits use cells 26 to 35. A character below '0', such as a space,
     * draws nothing but still moves x on by 10 pixels. For example, "A1" at x=20 draws cell 0 at
     * 20 and cell 27 at 30.
     */
    public final void drawText(Graphics g,String str,int x,int y)
    {
	for(int i = 0;i < str.length();i++)
	{
	    if(str.charAt(i) >= 'A')
	    {
		drawGlyph(g,textImage,10,14,x,y,str.charAt(i) - 'A');
	    }
	    else if(str.charAt(i) >= '0')
	    {
		drawGlyph(g,textImage,10,14,x,y,str.charAt(i) - '0' + 26);
	    }
	    
	    x = (short)(x + 10);
	}
    }
    
    /**
     * Clips to one cell (two rows taller than the glyph) and draws the whole strip shifted left by
     * cellIndex * cellWidth, so only the wanted cell lands at x; cell 27 with 10-pixel cells puts
     * the strip at x - 270. The clip is then set to the full size of menuList, not back to the
     * clip the caller had.
     */
    private void drawGlyph(Graphics g,Image strip,int cellWidth,int cellHeight,int x,int y,int cellIndex)
    {
	g.setClip(x,y,cellWidth,cellHeight + 2);
	g.drawImage(strip,x - (cellIndex * cellWidth),y,Graphics.LEFT | Graphics.TOP);
	g.setClip(0,0,menuList.getWidth(),menuList.getHeight());
    }
    
    /**
     * Shows the screen for an id and records an id in currentScreen; an id that matches no case
     * changes nothing. The recorded id is not always the one passed in: 110 and 111 record 11, and
     * 130 and 131 record 1, which changes where a later Back (currentScreen / 10) goes.
     */
    private void switchScreen(int nextScreen)
    {
	switch(nextScreen)
	{
	    case 0 :
		
		display.setCurrent(splashCanvas);
		currentScreen = 0;
		break;
		
	    case 1 :
	    case 11 :
	    case 12 :
	    case 13 :
	    
                setupMenu(nextScreen);                
		
		// The main, new-game and info lists reset to the first item; id 13 keeps the selection
		// that setupMenu chose from the sound flag.
		if(nextScreen == 1)
		{
		    display.setCurrent(menuList);                    
		    menuList.selectItem(0);
		}
		
		else if(nextScreen != 13 && nextScreen / 100 == 0)
		{
		    display.setCurrent(menuList);
		    menuList.selectItem(0);
		}
		
		else
		{
		    display.setCurrent(menuList);		    
		}
		
		currentScreen = nextScreen;
		break;		
		
	    case 10 :
		
		// Resuming clears paused and creates and starts the game thread only when gameThread is
		// still null.
		gameCanvas.state.paused = false;
		if(gameCanvas.gameThread == null)
		{
		    gameCanvas.gameThread = new Thread(gameCanvas);
		    gameCanvas.gameThread.start();
		}
		display.setCurrent(gameCanvas);
		currentScreen = 10;
		break;
		
	    case 14 :
	    
		highScoreScreen.title = "ABOUT US";		
		highScoreScreen.setText(textResources.lookup("About Us"));		
		
		 highScoreScreen.addCommand(okCommand);
		 display.setCurrent(highScoreScreen);                
		 currentScreen = 14;		 
		 break;
		
	    case 110 :
		
		// The two new-game choices differ here only in gameState.practice, which is set before
		// startGame is called.
		gameState.practice = false;
		gameCanvas.startGame();
		display.setCurrent(gameCanvas);
		currentScreen = 11;
		break;
		
	    case 111 :
		
		gameState.practice = true;
		gameCanvas.startGame();
		display.setCurrent(gameCanvas);
		
		currentScreen = 11;
		break;    
		
	    case 120 :
		
		highScoreScreen.title = "HIGH SCORE";
		// A highScore value of zero or less is shown as 0.
		if(gameState.highScore <= 0)
		{
		    highScoreScreen.setText(String.valueOf(0));                    
		}
		
		else
		{
		    highScoreScreen.setText(String.valueOf(gameState.highScore));                    
		}
		
		highScoreScreen.addCommand(okCommand);
		display.setCurrent(highScoreScreen);
		currentScreen = 120;
		break;
		
	    case 121 :
		
		setupMenu(15);
		display.setCurrent(menuList);
		menuList.selectItem(0);                
		
		currentScreen = 121;
		break;
		
	    case 122 :
	    
		highScoreScreen.title = "DISCLAIMER";
		highScoreScreen.setText(textResources.lookup("Disclaimer"));		
		highScoreScreen.addCommand(okCommand);		
		display.setCurrent(highScoreScreen);
		currentScreen = 122;
		break;
		
            // Sound ON and OFF share one branch: the inner switch sets the flag, save(false)
            // stores it, and the main menu is rebuilt directly rather than through
            // switchScreen(1), so its selection is not reset to the first item.
            case 130 :
	    
	    case 131 :
		
		switch (nextScreen)
		{
		    case 130 :
                        
			gameState.soundDisabled = false;
			break;                                
			
		    case 131 :
			
			gameState.soundDisabled = true;
			break;
		}
		
		gameState.save(false);
		
		setupMenu(1);            
		currentScreen = 1;            
		display.setCurrent(menuList);
		break;
		 
            case 1210 :
		
		highScoreScreen.title = "THEME";                
		highScoreScreen.setText(textResources.lookup("Theme"));
		// proceedCommand is removed in case the shared screen still holds it. Ok then leads Back
		// by one digit, from 1210 to the help menu at 121.
		highScoreScreen.removeCommand(proceedCommand);                
		highScoreScreen.addCommand(okCommand);
		display.setCurrent(highScoreScreen);                
		currentScreen = 1210;
		break;
		
	    case 1211 :
		
		highScoreScreen.title = "TO PLAY";                
		highScoreScreen.setText(textResources.lookup("To Play"));
		highScoreScreen.removeCommand(proceedCommand);
		highScoreScreen.addCommand(okCommand);                
		display.setCurrent(highScoreScreen);
		currentScreen = 1211;
		break;
		
	    case 1212 :
		
		highScoreScreen.title = "SCORING";                
		highScoreScreen.setText(textResources.lookup("Scoring"));
		highScoreScreen.removeCommand(proceedCommand);                
		highScoreScreen.addCommand(okCommand);                
		display.setCurrent(highScoreScreen);
		currentScreen = 1212;
		break;
		
	    case 1213 :
		
		highScoreScreen.title = "KEYS";
		highScoreScreen.setText(textResources.lookup("Keys"));
		highScoreScreen.removeCommand(proceedCommand);
		highScoreScreen.addCommand(okCommand);                
		display.setCurrent(highScoreScreen);
		currentScreen = 1213;		
		break;		
	}
    }
    
    protected void startApp()
    {   
	
    }
    
    /**
     * Forwards a system pause to the game only while it is running; if paused is already true
     * there is nothing to stop.
     */
    protected void pauseApp()
    {
	if(!gameState.paused)
	{
	    gameCanvas.pause();
	}
    }
    
    /**
     * Marks the game paused, waits 50 ms, then passes the exit to WRAPPER.checkLicenseAndExit,
     * which calls notifyDestroyed directly unless this MIDlet is a WRAPPER.
     */
    protected void destroyApp(boolean unconditional)
    {   
	gameState.paused = true;
	
	try
	{
	    Thread.sleep(50);
	}
	
	catch(Exception exc)
	{
	}
	WRAPPER.checkLicenseAndExit(this);
    }
    
    public void commandAction(Command c,Displayable d)
    {
	// Removed as they fire; the next screen adds back the command it needs.
	if(c == selectCommand) menuList.removeCommand(selectCommand);
	else if(c == okCommand) highScoreScreen.removeCommand(okCommand);

	// Screen ids encode the menu path: a child screen is parent * 10 + selected index
	if(c == List.SELECT_COMMAND || c == selectCommand || c == proceedCommand)
	{
	    int command;

	    // Top-level screens (ids 0 to 9) add one to the index when RESUME is absent. With RESUME,
	    // NEW GAME is item 1 and gives 1 * 10 + 1 = 11; without it, NEW GAME is item 0, becomes 1
	    // and also gives 11.
	    if(currentScreen / 10 == 0)
	    {
		command = menuList.selected;
		if(!hasResume) command++;
	    }
	    else
	    {
		command = menuList.selected;
	    }

	    switchScreen(currentScreen * 10 + command);
	}
        else if(c == backCommand || c == okCommand)
	{
	    // Back and Ok drop the last digit: 1211 (TO PLAY) goes to 121 (help), 120 goes to 12
	    // (info), and 14 goes to 1 (main menu).
	    switchScreen(currentScreen / 10);
	}
	else if(c == exitCommand)
	{
	    destroyApp(true);
	}
    }

    /**
     * Releases one Player by the same index playSound uses (0 welcomePlayer up to 6 hitGotPlayer).
     * It stops, deallocates and closes the player, then nulls the field so that playSound creates
     * a new one next time. A null player or an index outside 0 to 6 does nothing, and any
     * exception from the player is swallowed.
     */
    private void stopSound(int soundValue)
    {
	try
	{
	    switch(soundValue)
	    {
		case 0:
		    if(welcomePlayer != null)
		    {
			welcomePlayer.stop();
			welcomePlayer.deallocate();
			welcomePlayer.close();
			welcomePlayer = null;
			// Asks the VM to reclaim the closed player's memory straight away.
			System.gc();
			return;
		    }
		    break;                    
		case 1 :
		    if(foulPlayer != null)
		    {
			foulPlayer.stop();
			foulPlayer.deallocate();
			foulPlayer.close();
			foulPlayer = null;
			System.gc();
			return;
		    }
		    break;                    
		case 2 :
		    if(missPlayer != null)
		    {
			missPlayer.stop();
			missPlayer.deallocate();
			missPlayer.close();
			missPlayer = null;			
			System.gc();
			return;
		    }
		    break;                    
		case 3 :
		    if(shotPlayer != null)
		    {
			shotPlayer.stop();
			shotPlayer.deallocate();
			shotPlayer.close();
			shotPlayer = null;
			System.gc();
			return;
		    }
		    break;                    
		case 4 :
		    if(finalHousePlayer != null)
		    {
			finalHousePlayer.stop();
			finalHousePlayer.deallocate();
			finalHousePlayer.close();
			finalHousePlayer = null;
			System.gc();
			return;
		    }
		    break;
                    
		case 5 :
		    if(hitBorderPlayer != null)
		    {
			hitBorderPlayer.stop();
			hitBorderPlayer.deallocate();
			hitBorderPlayer.close();
			hitBorderPlayer = null;
			System.gc();
			return;
		    }
                    
		    break;
		case 6 :
		    if(hitGotPlayer != null)
		    {
			hitGotPlayer.stop();
			hitGotPlayer.deallocate();
			hitGotPlayer.close();
			hitGotPlayer = null;
			System.gc();
		    }
		    break;
	    }
	}
	
	catch(Exception e)
	{
	}
    }
    
    /**
     * Does nothing while soundDisabled is set. Otherwise it creates the requested player from its
     * MIDI file under /sound/ only if its field is null, then starts it, so a repeat of the same
     * sound reuses the existing player. Any failure, such as a missing resource, is swallowed.
     */
    public final void playSound(int soundValue)
    {  
	try
	{            
	    if(!gameState.soundDisabled)
	    {           
	        // Each sound stops all the other players before starting its own
	        switch (soundValue)
		{        
		    case 0:
		    
			stopSound(1);
			stopSound(2);
			stopSound(3);
			stopSound(4);
			stopSound(5);
			stopSound(6);
			
			if(welcomePlayer == null)
			{
			    welcomePlayer = Manager.createPlayer(new DataInputStream(
				getClass().getResourceAsStream("/sound/welcome.mid")),"audio/midi");
			}
			welcomePlayer.start();
			break;
			
		    case 1 :
		    
			stopSound(0);
			stopSound(2);
			stopSound(3);
			stopSound(4);
			stopSound(5);
			stopSound(6);
			
			if(foulPlayer == null)
			{
			    foulPlayer = Manager.createPlayer(new DataInputStream(
				getClass().getResourceAsStream("/sound/foul.mid")),"audio/midi");
			}
			foulPlayer.start();
			break;
			
		    case 2 :
		    
			stopSound(1);
			stopSound(0);
			stopSound(3);
			stopSound(4);
			stopSound(5);
			stopSound(6);
			
			if(missPlayer == null)
			{
			    missPlayer = Manager.createPlayer(new DataInputStream(
				getClass().getResourceAsStream("/sound/miss.mid")),"audio/midi");
			}
			missPlayer.start();
			break;

		    case 3 :
		    
			stopSound(1);
			stopSound(2);
			stopSound(0);
			stopSound(4);
			stopSound(5);
			stopSound(6);
			
			if(shotPlayer == null)
			{
			    shotPlayer = Manager.createPlayer(new DataInputStream(
				getClass().getResourceAsStream("/sound/shot.mid")),"audio/midi");
			}
			shotPlayer.start();
			break;
			
		    case 4 :
		    
			stopSound(1);
			stopSound(2);
			stopSound(3);
			stopSound(0);
			stopSound(5);
			stopSound(6);
			
			if(finalHousePlayer == null)
			{
			    finalHousePlayer = Manager.createPlayer(new DataInputStream(
				getClass().getResourceAsStream("/sound/finalHouse.mid")),"audio/midi");
			}
			finalHousePlayer.start();
			break;
			
		    case 5 :
		    
			stopSound(1);
			stopSound(2);
			stopSound(3);
			stopSound(4);
			stopSound(0);
			stopSound(6);
			
			if(hitBorderPlayer == null)
			{
			    hitBorderPlayer = Manager.createPlayer(new DataInputStream(
				getClass().getResourceAsStream("/sound/hitborder.mid")),"audio/midi");
			}
			hitBorderPlayer.start();
			break;
			
		    case 6 :
		    
			stopSound(1);
			stopSound(2);
			stopSound(3);
			stopSound(4);
			stopSound(5);
			stopSound(0);
			
			if(hitGotPlayer == null)
			{
			    hitGotPlayer = Manager.createPlayer(new DataInputStream(
				getClass().getResourceAsStream("/sound/hitgot.mid")),"audio/midi");
			}
			hitGotPlayer.start();
			break;
		}
	    }
	}
	    
	catch(Exception exc)
	{
	}
    }
}
