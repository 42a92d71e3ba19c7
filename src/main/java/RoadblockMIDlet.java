/*
 * Runs the game: startApp builds the canvas once, gives it its commands and the high-score table,
 * then starts a thread whose run loop, every 50 ms, has the canvas read keys and advance and then
 * acts on the state the canvas is left in. Menu commands arrive in commandAction. Both
 * commandAction and each loop pass synchronize on the MIDlet, so a command never interleaves with
 * a pass. The table is seeded with "Anonymous" entries, overwritten from record 1 of the store
 * when it exists, and written back and handed to the canvas after each change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Starts the game: creates the canvas and its commands, runs the game loop, acts on the states the
 * canvas leaves to it (3 exit, 9 submit score, 10 about) and keeps the hall of fame in the record
 * store "highscores".
 */
public final class RoadblockMIDlet extends MIDlet implements CommandListener, Runnable
{
	private RoadblockCanvas canvas = null;
	/**
	 * Ten entries. The loops below and the record layout all use the literal 10, so the array
	 * length must stay in step with them.
	 */
	private HighScore[] highScores = new HighScore[10];
	/**
	 * Non-null only while the name prompt is up; run checks it so that state 9 does not open a
	 * second prompt.
	 */
	private TextBox nameBox = null;
	/**
	 * Belongs only to the name box, which is why commandAction tests it before any canvas command.
	 */
	private Command cmdOk = new Command("OK", Command.OK, 1);
	private boolean running = false;

	protected void startApp()
	{
		// A second startApp, as after a pause, only shows the existing canvas, so no second loop
		// thread or command set is created.
		if (this.canvas != null)
		{
			this.canvas.show();
			return;
		}

		this.canvas = new RoadblockCanvas(Display.getDisplay(this));
		this.canvas.cmdPlay = new Command("Play", Command.SCREEN, 1);
		this.canvas.cmdHighScores = new Command("Hall of fame", Command.SCREEN, 2);
		this.canvas.cmdMenu = new Command("Menu", Command.SCREEN, 2);
		this.canvas.cmdStart = new Command("Start", Command.SCREEN, 1);
		this.canvas.cmdBack = new Command("Back", Command.BACK, 1);
		this.canvas.cmdClearScores = new Command("Clear", Command.SCREEN, 2);
		this.canvas.cmdYes = new Command("Yes", Command.OK, 1);
		this.canvas.cmdNo = new Command("No", Command.CANCEL, 1);
		this.canvas.cmdReturn = new Command("Return", Command.SCREEN, 3);
		this.canvas.cmdHelp = new Command("Help", Command.HELP, 4);
		this.canvas.cmdNext = new Command("Next", Command.SCREEN, 1);
		this.canvas.cmdPrevious = new Command("Previous", Command.SCREEN, 2);
		this.canvas.cmdAbout = new Command("About", Command.SCREEN, 1);
		this.canvas.setCommandListener(this);

		// Defaults are set before loading, so an empty store leaves ten "Anonymous" entries with
		// score 0.
		for (int i = 0; i < 10; i++)
		{
			this.highScores[i] = new HighScore();
			this.highScores[i].set("Anonymous", 0);
		}
		loadHighScores();
		this.canvas.copyHighScores(this.highScores);

		this.canvas.showMainMenu();
		this.canvas.show();
		// running is set before the thread starts; set later, run could find it false and return
		// at once.
		this.running = true;
		new Thread(this).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		this.running = false;
	}

	/**
	 * The game loop.
	 */
	public void run()
	{
		// State at the end of the previous pass, so the 4-to-1 branch fires once on the transition
		// and not on every pass in the menu.
		int lastState = 0;
		while (this.running)
		{
			synchronized (this)
			{
				this.canvas.handleInput();
				this.canvas.tick();

				// Read after tick, so the branches see the state this pass produced.
				int state = this.canvas.getState();
				if (state == 3)
				{
					// destroyApp clears running, so the loop ends after this pass; notifyDestroyed
					// hands the end to the platform.
					destroyApp(true);
					notifyDestroyed();
				}
				else if (state == 9 && this.nameBox == null)
				{
					// Without the nameBox check, each 50 ms pass in state 9 would build another
					// TextBox.
					submitScore();
				}
				else if (state == 10)
				{
					this.canvas.showAbout();
				}
				else if (state == 1 && lastState == 4)
				{
					// Going from game over (4) to the menu state (1) swaps the play commands for
					// the menu ones.
					this.canvas.hidePlayCommands();
					this.canvas.showMainMenu();
				}
				// Read again after the branches, since they can change the state themselves.
				lastState = this.canvas.getState();
			}

			try
			{
				// Sleeps outside the lock, so commandAction can run between passes.
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public synchronized void commandAction(Command c, Displayable d)
	{
		if (c == this.cmdOk)
		{
			// The name box is not a canvas screen, so its OK is matched by the MIDlet's own
			// command.
			enterScore(this.nameBox.getString());
		}
		else if (c == this.canvas.cmdPlay)
		{
			play();
		}
		else if (c == this.canvas.cmdStart)
		{
			this.canvas.hideHallOfFame();
			play();
		}
		else if (c == this.canvas.cmdHighScores)
		{
			this.canvas.showHallOfFame();
		}
		else if (c == this.canvas.cmdMenu)
		{
			this.canvas.hidePlayCommands();
			this.canvas.showMainMenu();
		}
		else if (c == this.canvas.cmdBack)
		{
			this.canvas.hideHallOfFame();
		}
		else if (c == this.canvas.cmdClearScores)
		{
			this.canvas.hideHallOfFame();
			this.canvas.showResetConfirm();
		}
		else if (c == this.canvas.cmdYes || c == this.canvas.cmdNo)
		{
			if (c == this.canvas.cmdYes)
			{
				// Only Yes wipes and saves the table; Yes and No both return to the hall of fame.
				for (int i = 0; i < 10; i++)
				{
					this.highScores[i].set("Anonymous", 0);
				}
				saveHighScores();
			}
			this.canvas.hideResetConfirm();
			this.canvas.showHallOfFame();
		}
		else if (c == this.canvas.cmdReturn)
		{
			hideScreens();
		}
		else if (c == this.canvas.cmdHelp)
		{
			hideScreens();
			this.canvas.showHelp();
		}
		else if (c == this.canvas.cmdNext || c == this.canvas.cmdAbout)
		{
			// Next on the help screen and About both lead to the about screen.
			this.canvas.showAbout();
		}
		else if (c == this.canvas.cmdPrevious)
		{
			this.canvas.hideHelp();
			this.canvas.showHallOfFame();
		}
	}

	private void play()
	{
		this.canvas.restartGame();
		this.canvas.hideMainMenu();
		this.canvas.startGame();
	}

	/**
	 * Leaves the hall of fame, help or about screen, whichever is shown, for the main menu.
	 */
	private void hideScreens()
	{
		this.canvas.hideHallOfFame();
		this.canvas.hideHelp();
		this.canvas.hideAbout();
	}

	/**
	 * Asks for the name for a finished game that scored, else says there is nothing to submit.
	 */
	private void submitScore()
	{
		// A score is asked for only when the game is over and scored above 0; anything else gets a
		// message on the canvas.
		if (this.canvas.isGameOver() && this.canvas.getScore() > 0)
		{
			// Empty at first, at most 20 characters, any input.
			this.nameBox = new TextBox("Your name", "", 20, TextField.ANY);
			this.nameBox.addCommand(this.cmdOk);
			this.nameBox.setCommandListener(this);
			Display.getDisplay(this).setCurrent(this.nameBox);
		}
		else
		{
			this.canvas.showSubmitResult("There is no finished game with a score to submit.");
		}
	}

	private void enterScore(String name)
	{
		// The score is read before restartGame, and the table is saved before the game is
		// restarted.
		int score = this.canvas.getScore();
		// An empty name is entered as "Anonymous".
		int rank = insert(this.highScores, name.length() == 0 ? "Anonymous" : name, score);
		saveHighScores();
		this.canvas.restartGame();
		// Cleared so that a later state 9 can open a new prompt.
		this.nameBox = null;
		this.canvas.show();
		if (rank < 0)
		{
			this.canvas.showSubmitResult("Your score of " + score + " did not reach the hall of fame.");
		}
		else
		{
			this.canvas.showSubmitResult("Your score of " + score + " is number " + (rank + 1) + " in the hall of fame.");
		}
	}

	/**
	 * Puts the score into the table at its rank, below the entries with the same or a higher score;
	 * those below move down and the last drops out. Returns the index, or -1 when the score does not
	 * reach the table.
	 */
	static int insert(HighScore[] table, String name, int score)
	{
		// Ties go below the existing entries. Example: with scores 30, 20, 10, inserting 20 steps
		// past 30 and 20, stops at rank 2, and replaces the 10. An empty table gives -1 at once.
		int rank = 0;
		while (rank < table.length && table[rank].score >= score)
		{
			rank++;
		}
		if (rank == table.length)
		{
			return -1;
		}
		// The shift runs from the bottom up, so each entry copies its upper neighbour before that
		// neighbour is overwritten. Values are copied through set, and the HighScore objects stay
		// in their slots.
		for (int i = table.length - 1; i > rank; i--)
		{
			table[i].set(table[i - 1].name, table[i - 1].score);
		}
		table[rank].set(name, score);
		return rank;
	}

	private void loadHighScores()
	{
		try
		{
			// The true argument creates the store when it does not exist.
			RecordStore store = RecordStore.openRecordStore("highscores", true);
			if (store.getNumRecords() > 0)
			{
				// Record 1 holds the ten name and score pairs in the order saveHighScores writes
				// them.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 10; i++)
				{
					// If the record is short, a read throws an IOException; entries read before it
					// keep their loaded values, and the rest keep the defaults.
					this.highScores[i].set(in.readUTF(), in.readInt());
				}
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			System.out.println(e.toString());
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}
	}

	/**
	 * Saves the table into record 1 of the store and copies it into the canvas.
	 */
	private void saveHighScores()
	{
		try
		{
			// The whole table is serialized first, so the store is opened only to write one
			// finished record.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 10; i++)
			{
				out.writeUTF(this.highScores[i].name);
				out.writeInt(this.highScores[i].score);
			}
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore("highscores", true);
			// The first save adds the record, which becomes id 1 in a new store; later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			System.out.println(e.toString());
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}
		// Runs even when saving failed, so the canvas still gets the table held in memory.
		this.canvas.copyHighScores(this.highScores);
	}
}
