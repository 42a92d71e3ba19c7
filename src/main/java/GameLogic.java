/**
 * The game behind RoadblockCanvas: a board of 20x20 cells with a wall ring, the player's worm and the
 * computer's worm, the round rules and the state code the canvas draws by. Cells are 0 free, 1 wall,
 * 2 the player's trail and 3 the opponent's. Directions are 1 up, 2 right, 3 down and 4 left.
 */
public final class GameLogic
{
	private static final int COLUMNS = 20;
	private static final int ROWS = 20;
	private static final int OPPONENTS = 5;
	// Moves skipped at the start of each round while the logo blinks.
	private static final int READY_MOVES = 6;
	// The shortest time between moves that won rounds bring the speed down to.
	private static final int MIN_SPEED = 50;

	// Column and row steps of the directions, indexed by direction code.
	private static final int[] DX = { 0, 0, 1, 0, -1 };
	private static final int[] DY = { 0, -1, 0, 1, 0 };

	private int[][] cells = new int[COLUMNS][ROWS];
	private int state = 0;
	private int speed = 0;
	private long lastMove = 0;

	private int score = 0;
	private int level = 1;
	private int opponentCount = OPPONENTS;
	private boolean gameOver = false;

	private int playerX = 0;
	private int playerY = 0;
	private int playerDirection = 2;
	private int playerNextDirection = 2;
	private int playerCells = 0;
	private boolean playerDead = false;

	private int opponentX = 0;
	private int opponentY = 0;
	private int opponentDirection = 4;
	private boolean opponentDead = false;

	private int readyMoves = 0;
	private boolean blinking = false;

	public GameLogic()
	{
		reset();
		newRound();
	}

	public static int getColumns()
	{
		return COLUMNS;
	}

	public static int getRows()
	{
		return ROWS;
	}

	public int getCell(int column, int row)
	{
		return this.cells[column][row];
	}

	public int getState()
	{
		return this.state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	/**
	 * Sets the milliseconds between moves; 0 pauses the game.
	 */
	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public int getScore()
	{
		return this.score;
	}

	public int getLevel()
	{
		return this.level;
	}

	/**
	 * Returns the opponents left to beat in this game, the one on the board included.
	 */
	public int getOpponentCount()
	{
		return this.opponentCount;
	}

	public boolean isGameOver()
	{
		return this.gameOver;
	}

	public boolean isPlayerDead()
	{
		return this.playerDead;
	}

	public boolean isOpponentDead()
	{
		return this.opponentDead;
	}

	public boolean isBlinking()
	{
		return this.blinking;
	}

	/**
	 * Sets the player's next direction. A turn straight back onto the worm's own trail is ignored.
	 */
	public void turn(int direction)
	{
		if (direction != opposite(this.playerDirection))
		{
			this.playerNextDirection = direction;
		}
	}

	/**
	 * Moves both worms one cell once speed milliseconds have passed since the last move. The first
	 * moves of a round are skipped while the logo blinks. Outside play the computer steers both worms.
	 */
	public void step()
	{
		long now = System.currentTimeMillis();
		if (this.speed <= 0 || now - this.lastMove < this.speed)
		{
			return;
		}
		this.lastMove = now;

		if (this.readyMoves > 0)
		{
			this.readyMoves--;
			this.blinking = this.readyMoves > 0 && !this.blinking;
			return;
		}

		if (this.state == 1 || this.state == 6)
		{
			this.playerNextDirection = choose(this.playerX, this.playerY, this.playerDirection);
		}
		this.playerDirection = this.playerNextDirection;
		this.opponentDirection = choose(this.opponentX, this.opponentY, this.opponentDirection);

		int playerToX = this.playerX + DX[this.playerDirection];
		int playerToY = this.playerY + DY[this.playerDirection];
		int opponentToX = this.opponentX + DX[this.opponentDirection];
		int opponentToY = this.opponentY + DY[this.opponentDirection];

		// Heads that meet in the same cell both die.
		boolean headOn = playerToX == opponentToX && playerToY == opponentToY;
		this.playerDead = headOn || this.cells[playerToX][playerToY] != 0;
		this.opponentDead = headOn || this.cells[opponentToX][opponentToY] != 0;

		if (!this.playerDead)
		{
			this.playerX = playerToX;
			this.playerY = playerToY;
			this.cells[playerToX][playerToY] = 2;
			this.playerCells++;
		}
		if (!this.opponentDead)
		{
			this.opponentX = opponentToX;
			this.opponentY = opponentToY;
			this.cells[opponentToX][opponentToY] = 3;
		}
	}

	/**
	 * Settles the round that ended, in play only, then lays out a new board.
	 */
	public void newRound()
	{
		if (this.state == 2)
		{
			if (this.playerDead)
			{
				endGame();
			}
			else if (this.opponentDead)
			{
				this.score += this.playerCells * this.level;
				this.level++;
				if (this.speed > MIN_SPEED)
				{
					this.speed = Math.max(MIN_SPEED, this.speed - this.speed / 5);
				}
				this.opponentCount--;
				if (this.opponentCount == 0)
				{
					endGame();
				}
			}
		}

		for (int column = 0; column < COLUMNS; column++)
		{
			for (int row = 0; row < ROWS; row++)
			{
				boolean wall = column == 0 || row == 0 || column == COLUMNS - 1 || row == ROWS - 1;
				this.cells[column][row] = wall ? 1 : 0;
			}
		}

		this.playerX = 1;
		this.playerY = (ROWS - 1) / 2;
		this.playerDirection = 2;
		this.playerNextDirection = 2;
		this.playerCells = 1;
		this.playerDead = false;
		this.cells[this.playerX][this.playerY] = 2;

		this.opponentX = COLUMNS - 2;
		this.opponentY = ROWS / 2;
		this.opponentDirection = 4;
		this.opponentDead = false;
		this.cells[this.opponentX][this.opponentY] = 3;

		this.readyMoves = READY_MOVES;
	}

	/**
	 * Puts the new round into play, starting a new game when the last one is over.
	 */
	public void prepareRound()
	{
		if (this.gameOver)
		{
			reset();
		}
		this.state = 2;
		this.readyMoves = READY_MOVES;
	}

	public void reset()
	{
		this.score = 0;
		this.level = 1;
		this.opponentCount = OPPONENTS;
		this.gameOver = false;
	}

	private void endGame()
	{
		this.gameOver = true;
		this.state = 4;
	}

	/**
	 * The computer's choice for a worm at x, y heading in direction: keep course while the next cell
	 * is free, else turn to the free side with more room.
	 */
	private int choose(int x, int y, int direction)
	{
		if (this.cells[x + DX[direction]][y + DY[direction]] == 0)
		{
			return direction;
		}
		int right = direction % 4 + 1;
		int left = opposite(right);
		int rightRoom = room(x, y, right);
		int leftRoom = room(x, y, left);
		if (rightRoom == 0 && leftRoom == 0)
		{
			return direction;
		}
		return rightRoom >= leftRoom ? right : left;
	}

	/**
	 * Counts the free cells in a straight line from x, y in direction.
	 */
	private int room(int x, int y, int direction)
	{
		int count = 0;
		x += DX[direction];
		y += DY[direction];
		while (this.cells[x][y] == 0)
		{
			count++;
			x += DX[direction];
			y += DY[direction];
		}
		return count;
	}

	private static int opposite(int direction)
	{
		return (direction + 1) % 4 + 1;
	}
}
