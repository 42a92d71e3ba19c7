import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameLogicTest
{
	/**
	 * Player moves, after the ready pause, that close a pocket in front of the computer's worm, which
	 * runs into it and dies.
	 */
	static final String WINNING_MOVES = "2221223433222";

	static void move(GameLogic game) throws InterruptedException
	{
		Thread.sleep(2);
		game.step();
	}

	/**
	 * Starts a round in play at one move a millisecond and waits out the ready pause.
	 */
	static GameLogic play(GameLogic game) throws InterruptedException
	{
		game.setSpeed(1);
		game.newRound();
		game.prepareRound();
		for (int i = 0; i < 6; i++)
		{
			move(game);
		}
		return game;
	}

	static void playMoves(GameLogic game, String moves) throws InterruptedException
	{
		for (int i = 0; i < moves.length(); i++)
		{
			game.turn(moves.charAt(i) - '0');
			move(game);
		}
	}

	private static int playerCells(GameLogic game)
	{
		int count = 0;
		for (int column = 0; column < GameLogic.getColumns(); column++)
		{
			for (int row = 0; row < GameLogic.getRows(); row++)
			{
				count += game.getCell(column, row) == 2 ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void readyPauseBlinksThenWormsMoveUntilThePlayerCrashes() throws InterruptedException
	{
		GameLogic game = new GameLogic();
		game.setSpeed(1);
		game.prepareRound();
		boolean blinked = false;
		for (int i = 0; i < 6; i++)
		{
			move(game);
			blinked |= game.isBlinking();
			assertEquals(1, playerCells(game));
		}
		assertTrue(blinked);
		assertFalse(game.isBlinking());

		// Heading right from the left middle, the player crosses 17 cells and meets the wall.
		for (int i = 0; i < 17; i++)
		{
			move(game);
			assertFalse(game.isPlayerDead());
		}
		assertEquals(18, playerCells(game));
		move(game);
		assertTrue(game.isPlayerDead());
		assertFalse(game.isOpponentDead());

		game.newRound();
		assertTrue(game.isGameOver());
		assertEquals(4, game.getState());
		assertEquals(0, game.getScore());
	}

	@Test
	public void wonRoundsScoreCellsTimesLevelUntilTheLastOpponent() throws InterruptedException
	{
		GameLogic game = new GameLogic();
		int score = 0;
		for (int level = 1; level <= 5; level++)
		{
			play(game);
			playMoves(game, WINNING_MOVES);
			assertTrue(game.isOpponentDead());
			assertFalse(game.isPlayerDead());
			score += playerCells(game) * level;
			assertFalse(game.isGameOver());
			game.newRound();
			assertEquals(score, game.getScore());
			assertEquals(level + 1, game.getLevel());
			assertEquals(5 - level, game.getOpponentCount());
		}
		assertTrue(game.isGameOver());
		assertEquals(4, game.getState());

		// A new round after the game is over starts a new game.
		game.prepareRound();
		assertEquals(2, game.getState());
		assertEquals(0, game.getScore());
		assertEquals(1, game.getLevel());
		assertEquals(5, game.getOpponentCount());
		assertFalse(game.isGameOver());
	}

	@Test
	public void aWonRoundMakesTheGameFaster() throws InterruptedException
	{
		GameLogic game = play(new GameLogic());
		playMoves(game, WINNING_MOVES);
		game.setSpeed(300);
		game.newRound();

		// The first move of the new round comes sooner than 300 ms after the last one.
		game.step();
		assertFalse(game.isBlinking());
		Thread.sleep(270);
		game.step();
		assertTrue(game.isBlinking());
	}

	@Test
	public void aTurnBackIsIgnoredAndOtherTurnsSteer() throws InterruptedException
	{
		GameLogic game = play(new GameLogic());
		playMoves(game, "4");
		assertEquals(2, game.getCell(2, 9));
		playMoves(game, "13");
		assertEquals(2, game.getCell(2, 7));
	}

	@Test
	public void speedZeroPauses() throws InterruptedException
	{
		GameLogic game = play(new GameLogic());
		game.setSpeed(0);
		move(game);
		assertEquals(1, playerCells(game));
		game.setSpeed(1);
		move(game);
		assertEquals(2, playerCells(game));
	}

	@Test
	public void outsidePlayTheComputerSteersBothWormsAroundTheWalls() throws InterruptedException
	{
		GameLogic game = new GameLogic();
		game.setState(1);
		game.setSpeed(1);
		for (int i = 0; i < 60; i++)
		{
			move(game);
		}
		assertFalse(game.isPlayerDead());
		assertFalse(game.isOpponentDead());

		// Settling a round happens only in play.
		while (!game.isPlayerDead() && !game.isOpponentDead())
		{
			move(game);
		}
		game.newRound();
		assertFalse(game.isGameOver());
		assertEquals(1, game.getState());
	}
}
