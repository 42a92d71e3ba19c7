/*
 * Runs the real MIDlet in MicroEmulator's headless mode and drives it through key presses and
 * commands. Private state is read by reflection: the static lastKeyStates, Displayable's commands,
 * and the canvas fields game, menu and highScores. Each step waits for a key state or a canvas
 * state before asserting, because the MIDlet's loop thread acts on input only every 50 ms. restart
 * reuses the emulator's record stores, so saved scores and options can be checked across launches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the real MIDlet in MicroEmulator's Headless mode and uses it through keys and commands, as
 * the emulator delivers them.
 */
public class RoadblockMIDletTest
{
	private RoadblockMIDlet midlet;
	private RoadblockCanvas canvas;

	@Before
	public void start() throws Exception
	{
		// The system class loader makes the emulator load RoadblockMIDlet and RoadblockCanvas as
		// the same classes the test casts to; with a separate loader the casts would throw
		// ClassCastException.
		Headless.main(new String[] { "--appclassloader", "system", "RoadblockMIDlet" });
		this.midlet = (RoadblockMIDlet) MIDletBridge.getCurrentMIDlet();
		waitForCanvas();
	}

	/**
	 * Ends the MIDlet and starts a new one in the same emulator, with the same record stores.
	 */
	private void restart() throws Exception
	{
		stop();
		this.midlet = new RoadblockMIDlet();
		// startApp is called through the bridge on a new instance in the same emulator.
		MIDletBridge.getMIDletAccess(this.midlet).startApp();
		waitForCanvas();
	}

	private void waitForCanvas() throws Exception
	{
		// Waits up to 100 × 50 ms, 5 s, for the canvas to become current.
		for (int i = 0; i < 100 && !(Display.getDisplay(this.midlet).getCurrent() instanceof RoadblockCanvas); i++)
		{
			Thread.sleep(50);
		}
		this.canvas = (RoadblockCanvas) Display.getDisplay(this.midlet).getCurrent();
		// Waits for no key to be held, then checks that the menu is up.
		waitForKeys(0);
		assertMainMenu();
	}

	private void assertMainMenu() throws Exception
	{
		assertEquals(1, this.canvas.getState());
		// commands returns labels sorted, so the expected string is alphabetical.
		assertEquals("Hall of fame, Play", commands());
	}

	@After
	public void stop()
	{
		this.midlet.destroyApp(true);
	}

	private DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
	}

	/**
	 * Presses and releases a key, each time waiting until the loop has read the keys, as a user
	 * waits for the phone to answer; the first sound can hold the loop for a second or more.
	 */
	private void press(int gameAction) throws Exception
	{
		// The key code is taken from the canvas, so the test works with whatever keys the emulated
		// device maps.
		int keyCode = this.canvas.getKeyCode(gameAction);
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		// The value waited for is 1 shifted by the game action; for FIRE, game action 8, that is
		// 256.
		waitForKeys(1 << gameAction);
		display.keyReleased(keyCode);
		waitForKeys(0);
	}

	/**
	 * Waits until the canvas has read keyStates, in the states where it keeps the keys it read.
	 */
	private void waitForKeys(int keyStates) throws Exception
	{
		// Read with getInt(null), so the field is static.
		Field last = RoadblockCanvas.class.getDeclaredField("lastKeyStates");
		last.setAccessible(true);
		// At most 250 × 20 ms, 5 s.
		for (int i = 0; i < 250 && last.getInt(null) != keyStates; i++)
		{
			int state = this.canvas.getState();
			// Only in states 1, 4, 6 and 8 does the wait go on; in any other state it returns at
			// once.
			if (state != 1 && state != 4 && state != 6 && state != 8)
			{
				return;
			}
			Thread.sleep(20);
		}
	}

	private void command(String label) throws Exception
	{
		// Uses whatever screen is current, so the TextBox's OK can be fired the same way as canvas
		// commands.
		Displayable shown = Display.getDisplay(this.midlet).getCurrent();
		Vector list = commandsOf(shown);
		for (int i = 0; i < list.size(); i++)
		{
			Command c = (Command) list.elementAt(i);
			if (c.getLabel().equals(label))
			{
				display().commandAction(c, shown);
				Thread.sleep(100);
				return;
			}
		}
		// Lists the canvas's commands to show what was offered instead.
		throw new AssertionError(label + " is not shown; shown: " + commands());
	}

	/**
	 * The labels of the canvas's commands, sorted and joined.
	 */
	private String commands() throws Exception
	{
		Vector list = commandsOf(this.canvas);
		java.util.TreeSet labels = new java.util.TreeSet();
		for (int i = 0; i < list.size(); i++)
		{
			labels.add(((Command) list.elementAt(i)).getLabel());
		}
		return String.join(", ", labels);
	}

	private void waitForState(int state) throws InterruptedException
	{
		// Up to 200 × 50 ms, 10 s, before the assertion decides.
		for (int i = 0; i < 200 && this.canvas.getState() != state; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(state, this.canvas.getState());
	}

	private static Vector commandsOf(Displayable shown) throws Exception
	{
		// The command list is read through a reflective call to Displayable's getCommands.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return (Vector) getCommands.invoke(shown);
	}

	private static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private HighScore entry(int index) throws Exception
	{
		// The table the canvas holds, which is what it was last handed.
		return ((HighScore[]) field(this.canvas, "highScores"))[index];
	}

	@Test
	public void playSteerCrashAndBackToTheMenu() throws Exception
	{
		press(Canvas.FIRE);
		assertEquals(2, this.canvas.getState());
		assertEquals("Menu, Play", commands());
		GameLogic game = (GameLogic) field(this.canvas, "game");

		// UP after the ready pause sends the worm from row 9 towards the top wall.
		Thread.sleep(1600);
		press(Canvas.UP);
		boolean steered = false;
		// Polls up to 40 × 50 ms while still in play; a trail cell in row 7 means the worm has
		// turned up from row 9.
		for (int i = 0; i < 40 && !steered && this.canvas.getState() == 2; i++)
		{
			for (int column = 1; column < 19; column++)
			{
				steered |= game.getCell(column, 7) == 2;
			}
			Thread.sleep(50);
		}
		assertTrue(steered);

		// Heading up, the worm reaches the top wall, and the game ends.
		waitForState(4);
		assertTrue(this.canvas.isGameOver());
		press(Canvas.FIRE);
		assertMainMenu();
	}

	/**
	 * Wins a round, crashes in the next and submits the score under name from the menu.
	 */
	private int submit(String name) throws Exception
	{
		command("Play");
		GameLogic game = (GameLogic) field(this.canvas, "game");
		// Holding the MIDlet's lock keeps the loop from running a pass, so the scripted round
		// plays alone. It runs at speed 1, and a won round lowers only speeds above 50, so the
		// next round under the loop also runs fast and ends in a crash.
		synchronized (this.midlet)
		{
			GameLogicTest.play(game);
			GameLogicTest.playMoves(game, GameLogicTest.WINNING_MOVES);
		}
		waitForState(4);
		int score = this.canvas.getScore();
		assertTrue(score > 0);
		press(Canvas.FIRE);
		// DOWN at most seven times, until index 1, "submit score", is selected.
		for (int i = 0; i < 7 && ((Menu) field(this.canvas, "menu")).getSelected() != 1; i++)
		{
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		for (int i = 0; i < 100 && !(Display.getDisplay(this.midlet).getCurrent() instanceof TextBox); i++)
		{
			Thread.sleep(50);
		}
		((TextBox) Display.getDisplay(this.midlet).getCurrent()).setString(name);
		command("OK");
		// The result message is awaited as state 8.
		waitForState(8);
		return score;
	}

	@Test
	public void submitScoreEntersTheFinishedGameOnceAndSavesIt() throws Exception
	{
		// Submitting with no finished game shows the message and leaves the table unchanged.
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitForState(8);
		assertEquals("Anonymous", entry(0).name);

		int score = submit("Ann");
		assertEquals("Ann", entry(0).name);
		assertEquals(score, entry(0).score);
		assertFalse(this.canvas.isGameOver());
		// After restart the entry comes back from the record store.
		restart();
		assertEquals("Ann", entry(0).name);
		assertEquals(score, entry(0).score);
		assertEquals("Anonymous", entry(1).name);
	}

	@Test
	public void hallOfFameClearAsksAndOnlyYesEmptiesIt() throws Exception
	{
		int score = submit("Ann");
		command("Hall of fame");
		assertEquals(6, this.canvas.getState());
		assertEquals("Back, Clear, Help, Return, Start", commands());

		command("Clear");
		// Clear leads to the confirmation in state 7 with only Yes and No.
		assertEquals(7, this.canvas.getState());
		assertEquals("No, Yes", commands());
		command("No");
		assertEquals(6, this.canvas.getState());
		assertEquals(score, entry(0).score);

		command("Clear");
		command("Yes");
		assertEquals(6, this.canvas.getState());
		assertEquals("Back, Clear, Help, Return, Start", commands());
		assertEquals("Anonymous", entry(0).name);

		command("Back");
		assertMainMenu();
		// After restart the table is loaded again, which shows that the cleared table was saved.
		restart();
		assertEquals(0, entry(0).score);
		command("Hall of fame");
		command("Start");
		assertEquals(2, this.canvas.getState());
		assertEquals("Menu, Play", commands());
		command("Menu");
		assertMainMenu();
	}

	@Test
	public void helpAndAboutScreensLeadOnAndBack() throws Exception
	{
		// Two UP presses from play wrap to exit, then to help, index 5.
		press(Canvas.UP);
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertEquals(8, this.canvas.getState());
		assertEquals("Help, Next, Previous, Return", commands());
		command("Next");
		assertEquals("About, Help, Return", commands());
		command("Help");
		command("Previous");
		assertEquals(6, this.canvas.getState());
		command("Help");
		assertEquals("Help, Next, Previous, Return", commands());
		command("Return");
		assertMainMenu();

		// The about item leaves state 10 to the MIDlet, which shows the about text.
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitForState(8);
		assertEquals("About, Help, Return", commands());
		command("Return");
		assertMainMenu();
	}

	@Test
	public void soundOptionIsToggledAndKept() throws Exception
	{
		// Three UP presses from index 0 wrap to 6, 5, then 4, the sound item.
		press(Canvas.UP);
		press(Canvas.UP);
		press(Canvas.UP);
		press(Canvas.FIRE);
		// The label keeps its two spaces.
		assertEquals("sound  off", ((Menu) field(this.canvas, "menu")).getItem(4));
		restart();
		assertEquals("sound  off", ((Menu) field(this.canvas, "menu")).getItem(4));

		// With record 1 gone the options can be neither read nor written; the game still starts.
		RecordStore options = RecordStore.openRecordStore("options", false);
		options.deleteRecord(1);
		options.closeRecordStore();
		restart();
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception
	{
		// UP from play wraps to exit.
		press(Canvas.UP);
		press(Canvas.FIRE);
		// The emulator starts its launcher once the MIDlet has notified it of its end.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == this.midlet; i++)
		{
			Thread.sleep(50);
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void aScoreGoesInAtItsRank()
	{
		// Scores 30, 20 and 10 under names n0, n1 and n2.
		HighScore[] table = new HighScore[3];
		for (int i = 0; i < 3; i++)
		{
			table[i] = new HighScore();
			table[i].set("n" + i, 30 - i * 10);
		}
		assertEquals(2, RoadblockMIDlet.insert(table, "Ann", 20));
		assertEquals("n0 n1 Ann", table[0].name + " " + table[1].name + " " + table[2].name);
		assertEquals(20, table[2].score);
		// Now every score is at least 20, so the rank runs past the end and Bob is left out.
		assertEquals(-1, RoadblockMIDlet.insert(table, "Bob", 20));
	}
}
