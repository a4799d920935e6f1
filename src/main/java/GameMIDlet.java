/*
 * Entry point for the application: it keeps static handles to itself and the display and creates
 * the GameCanvas. The first startApp starts the canvas thread, and pauseApp saves game state and
 * flags a resume so the next startApp restores it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public static GameMIDlet instance;

	public static Display display;
	public GameCanvas game;

	public boolean resumeNeeded = false;
	public boolean firstStart = true;

	public GameMIDlet()
	{
		instance = this;

		display = Display.getDisplay(this);
		game = new GameCanvas();
	}

	public void startApp()
	{
		if(firstStart)
		{
			game.startThread();
			firstStart = false;
		}
		if(resumeNeeded)
		{
			game.restoreState();
			resumeNeeded = false;
		}
	}

  public void pauseApp()
  {
  	resumeNeeded = true;
  	game.saveState();
  }

	public void destroyApp(boolean unconditional) {}

	public static GameMIDlet getInstance() { return instance; }
	public static void show(Displayable screen) { display.setCurrent(screen); }

}
