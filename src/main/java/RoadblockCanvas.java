/*
 * Runs a grid game on a MIDP GameCanvas, with screens chosen by a number held in GameLogic: 1 is
 * the menu, 2 the running game, 4 the state where FIRE returns to the menu, 6 the hall of fame, 7
 * the reset confirmation over it, and 8 the scrolling message screen. paint dispatches on that
 * number to one of four draw methods. tick steps GameLogic and repaints, and handleInput polls key
 * states to turn the player, move the menu or scroll. The screens share static fields for screen
 * size, wrapped message lines, scroll offset and the sound flag, which is kept in the "options"
 * record store. Text wrapping and the panel height depend on limits that the first menu paint
 * measures.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RoadblockCanvas extends GameCanvas
{
	/**
	 * Drawn as the header of the menu and text screens, at the centre for game over, and over the
	 * grid while the game blinks.
	 */
	private Image logo = null;
	private Image arrowUpImage = null;
	private Image arrowDownImage = null;
	private Display display = null;
	private GameLogic game = null;
	private Menu menu = null;
	/**
	 * Reused by each image load in the constructor.
	 */
	private InputStream resourceStream = null;

	/**
	 * Holds the high scores information
	 */
	private HighScore[] highScores = new HighScore[10];


	/**
	 * Widest menu string measured so far. It only grows and is static, so it survives across
	 * paints and sizes the selection bar to the widest item.
	 */
	private static int menuTextWidth = 0;

	private static int pendingCount = 0;

	/**
	 * Key bits from the previous poll in the menu and scrolling states. Those states act only when
	 * the bits change, so a held key acts once. Starting at -1, with every bit set, makes the
	 * first poll count as a change in practice.
	 */
	private static int lastKeyStates = -1;
	private static int screenHeight ;
	private static int screenWidth ;
	/**
	 * Zero means not yet measured. drawMenu sets it on its first paint, and wrapMessage uses it as
	 * the line length in characters.
	 */
	private static int maxLettersPerLine = 0 ;
	/**
	 * Allocated with 50 slots in the constructor, and wrapMessage stops filling at that length.
	 */
	private static String [] messageLines  ;
	/**
	 * Number of lines that can be scrolled: the count from wrapMessage, or 10 when the hall of
	 * fame is shown.
	 */
	private static int messageLineCount = 0;
	/**
	 * The first menu paint replaces this from the screen height left under the logo. The text
	 * panels then show this many lines plus one.
	 */
	private static int maxLinesOnScreen = 4;
	/**
	 * Index of the first visible line. wrapMessage and showHallOfFame reset it to 0.
	 */
	private static int scrollOffset = 0;	
	private static String screenTitle = "dialog";
	/**
	 * Either 1 or 0. The menu toggles it with 1 - soundOn, and the value is saved to the record
	 * store.
	 */
	private static int soundOn = 1;

	/**
	 * Relative names given to getResourceAsStream. For a class in the default package they resolve
	 * from the root of the resources.
	 */
	private String menuSound = "menu.wav";
	private String failureSound = "failure.wav";
	private String successSound = "success.wav";

	/**
	 * These are not assigned in this class. Each show and hide method adds or removes its own set
	 * of them.
	 */
	public Command cmdClearScores;
	public Command cmdStart;
	public Command cmdBack;
	public Command cmdYes;
	public Command cmdNext;
	public Command cmdNo;
	public Command cmdPlay;
	public Command cmdHighScores;
	public Command cmdMenu;
	public Command cmdPrevious;
	public Command cmdAbout;
	public Command cmdReturn;
	public Command cmdHelp;


	public RoadblockCanvas(Display display)
	{
		// Passing false keeps key events delivered to the canvas's key callbacks as well as the
		// polled key states.
		super(false);

		messageLines = new String[50];
    
		// Captured once at construction. Every draw method clips and lays out using these static
		// values.
		screenHeight = this.getHeight();
		screenWidth = this.getWidth();

		this.display = display;

		// Init
		game = new GameLogic();
		game.setState(1);
		game.setSpeed(0);

		// Must exist before loadOptions, because loading ends in updateSoundMenuItem, which writes
		// to the menu.
		menu = new Menu();

		loadOptions();

		try
		{
			// Each image has its own try block, so an IOException on one image does not stop the
			// others from loading.
			resourceStream = this.getClass().getResourceAsStream("/wapfrog.png");
			logo =  Image.createImage(resourceStream);
			resourceStream.close();
		}
		catch (java.io.IOException e)
		{  
		}

		try
		{
			resourceStream = this.getClass().getResourceAsStream("/arrow_up.png");
			arrowUpImage =  Image.createImage(resourceStream);
			resourceStream.close();
		}
		catch (java.io.IOException e)
		{  
		}

		try
		{
			resourceStream = this.getClass().getResourceAsStream("/arrow_down.png");
			arrowDownImage =  Image.createImage(resourceStream);
			resourceStream.close();
		}
		catch (java.io.IOException e)
		{  
		}


		// Fills all ten slots with a placeholder entry. copyHighScores and drawHallOfFame then
		// only write and read fields of existing objects.
		for (int i = 0 ; i < 10 ; i++)
		{
			try
			{
				highScores[i] = new HighScore();				
				highScores[i].set("Anonymous",0);

			}	  
			catch (Exception e)
			{
				System.out.println( e.toString() );
				System.out.println("I failed to create Highscore object i = " + i ); 
			}	  	  
		}		  
	
	}


	/**
	 Specifies that this Canvas should be made visible on the display.
	 */
	final void show()
    {
		display.setCurrent(this);
        this.repaint();
    }

	/**
	 Paints the content of the canvas.
	 */
	public final void paint(Graphics g)
	{
		// Set the clip area
		g.setClip(0,0,screenWidth,screenHeight);
		int state = game.getState();

		// States 6 and 7 share the hall-of-fame drawing, and 7 adds the confirmation box. Any
		// number other than 1, 6, 7 or 8 falls to drawGame.
		switch(state)
		{
			// Main menu
			case 1:
			{
				drawMenu(g);
				break;  
			} 

			// Hall of fame and reset confirmation
			case 6:
			case 7:
			{
			    drawHallOfFame(g);
				break;
			}

			// Message screen
			case 8:
			{
				drawMessageScreen(g);
				break;
			}

			// Main game
		    default:
			{
				drawGame(g);
				break;
			}
		} 
	}

  /**
   * drawGame
   *
   * @param g Graphics
   */
  private void drawGame(Graphics g)
  {
		// Paint the background
		int width       = screenWidth;
		int height      = screenHeight;
		int columns = GameLogic.getColumns();
		int rows = GameLogic.getRows();
		Font font = g.getFont();
		int fontHeight = font.getHeight();
    String score = "Score:" + game.getScore();
	
		
		if ( this.game.isGameOver() )
		{
		    // Draw Game Over image
		    g.drawImage(logo,(width/2) - (logo.getWidth()/2),(height/2) - (logo.getHeight()/2) ,0);
		}
           
  
		// Each square is the smaller of the width per column and the height per row, with one font
		// line at the top kept for the score. For example, a 176x208 screen, a 16-pixel font and a
		// 20x20 grid give 8 and (208-16)/20=9. blockSize is therefore 8, and leftBorder is
		// (176-160)/2=8, which centres the grid.
		int largestBlockWidth = width /  columns; 
		int largestBlockHeight = (height - fontHeight) / rows;

		// Calculate the width and the height of one block ( square )
		int blockSize = largestBlockWidth > largestBlockHeight ? largestBlockHeight  : largestBlockWidth;

		int leftBorder = (width - ( blockSize * columns )) / 2;
		int topBorder  = 0;

		// Game over returns before the black background is filled, so the two text boxes are drawn
		// over whatever the canvas last showed.
		if ( this.game.isGameOver() )
		{
			String gameOverText = "Game Over!";
			int gameOverWidth = font.stringWidth(gameOverText);

			g.setColor(0x000000);
			// Each box starts one pixel left of its text and is four pixels wider. The second line
			// goes at height/2 + fontHeight: on a 208-pixel screen with a 16-pixel font, the lines
			// are at y=96 and y=120.
			g.fillRect((width - gameOverWidth - 2) / 2, (height - fontHeight) / 2, gameOverWidth + 4, fontHeight);
			g.setColor(0xFFFFFF);
			g.setFont(font);
			g.drawString(gameOverText, (width - gameOverWidth) / 2, (height - fontHeight) / 2, Graphics.LEFT | Graphics.TOP);

			String continueText = "Press FIRE to continue";
			int continueWidth = font.stringWidth(continueText);

			g.setColor(0x000000);
			g.fillRect((width - continueWidth - 2) / 2, (height + (fontHeight * 2)) / 2, continueWidth + 4, fontHeight);
			g.setColor(0xFFFFFF);
			g.setFont(font);
			g.drawString(continueText, (width - continueWidth) / 2, (height + (fontHeight * 2)) / 2, Graphics.LEFT | Graphics.TOP);
        return;
		}

		// Paint black background
		g.setColor(0x000000);
		g.fillRect(0,0,width,height);


		// Draw the score
		g.setColor(0xFF0000);
		g.setFont(g.getFont());
		// Drawn in the font line above the grid. The cells are shifted down by fontHeight to leave
		// room for it.
		g.drawString ( score,leftBorder,0, Graphics.LEFT   | Graphics.TOP );

		// Draw Periscopes
		for ( int p = 0 ; p < this.game.getOpponentCount() - 1; p++ )
		{
			g.drawLine(leftBorder + ((columns -1) * blockSize) - (p*blockSize),fontHeight,leftBorder + ((columns -1) * blockSize) - (p*blockSize) + (blockSize/2),(fontHeight*2/3));
			g.drawLine(leftBorder + (columns * blockSize) - (p*blockSize),fontHeight,leftBorder + ((columns -1) * blockSize) - (p*blockSize) +(blockSize/2),(fontHeight*2/3));

			g.drawLine(leftBorder + ((columns -1) * blockSize) - (p*blockSize),(fontHeight*2/3),leftBorder + ((columns -1) * blockSize) - (p*blockSize) + (blockSize/2),(fontHeight/3));
			g.drawLine(leftBorder + (columns * blockSize) - (p*blockSize),(fontHeight*2/3),leftBorder + ((columns -1) * blockSize) - (p*blockSize) +(blockSize/2),(fontHeight/3));
			g.drawLine(leftBorder + ((columns -1) * blockSize) - (p*blockSize) + (blockSize/2),(fontHeight*2/3),leftBorder + ((columns -1) * blockSize) - (p*blockSize) + (blockSize/2),0 );
			g.drawRect(leftBorder + ((columns -1) * blockSize) - (p*blockSize) + (blockSize/2) - (blockSize/3),0,(blockSize/3),(blockSize/3));
		}

		// Draw free positions
		for ( int w = 0 ; w < columns; w ++ )
		{
			for ( int h = 0 ; h < rows; h ++ )
			{
				int color = 0;
				// Cell values 1, 2 and 3 get their own colours, and any other nonzero value is
				// drawn black.
				switch ( this.game.getCell(w,h) )
				{
					case 0 :        color = 0x000000; break;
					case 1 :        color = 0xFFFFFF; break;
					case 2 :        color = 0x0000FF; break;
					case 3 :        color = 0xFF0000; break;
					default :       color = 0x000000; break;
				}

				// Empty cells are skipped because the background is already black.
				if ( this.game.getCell(w,h) != 0)
				{
					g.setColor(color);
		  
					// Fill Rectangle
					g.fillRect(leftBorder + (w * blockSize) ,topBorder + (h * blockSize ) + fontHeight, blockSize ,blockSize);

				}
			}
		}

	  // Blink logo if needed
		if ( this.game.isBlinking() )
		{
	    g.drawImage(logo,(width/2) - (logo.getWidth()/2),(height/2) - (logo.getHeight()/2) ,0);
    }

	}

	private void drawMenu(Graphics g)
	{		  
		int width  = screenWidth;
		int height = screenHeight;
		int columns = GameLogic.getColumns();
		int rows = GameLogic.getRows();
		int fontHeight = g.getFont().getHeight();
		String measure = "";

		// On first paint, measure how much text fits on the screen
		if ( maxLettersPerLine == 0 )
		{
			g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
			Font boldFont = g.getFont();

			for ( int i = 1 ; i < 80 ; i++ )
			{
				measure = measure + "O";
				if ( boldFont.stringWidth(measure) > screenWidth - 10 )
				{
					maxLettersPerLine = i - 1;
					break;
				}
			}

			// Uses fontHeight read before the bold font was set. For example, (208 - 60 logo) /
			// (16 + 2) = 8, minus 1, gives 7 lines.
			maxLinesOnScreen = (screenHeight - logo.getHeight()) / (fontHeight + 2) - 1;
			System.out.println("Max letters in line = " + maxLettersPerLine);
			System.out.println("max Lines In Message = " + maxLinesOnScreen);
		}

		// Paint black background
		g.setColor(0x000000);
		g.fillRect(0,0,width,height);
  
		int largestBlockWidth = width /  columns;
		int largestBlockHeight = (height - fontHeight) / rows;

		// Calculate the width and the height of one block ( square )
		int blockSize = largestBlockWidth > largestBlockHeight ? largestBlockHeight  : largestBlockWidth;

		int leftBorder = (width - ( blockSize * columns )) / 2;
		int topBorder  = 0;

		// Paint black background
		g.setColor(0x000000);
		g.fillRect(0,0,width,height);

		// Draw free positions
		for ( int w = 0 ; w < columns; w ++ )
		{
			for ( int h = 0 ; h < rows; h ++ )
			{
				int color = 0;
        
				// Same cell mapping as drawGame but in dark tones. The game keeps stepping behind
				// the menu in state 1, and the menu text stays readable over it.
				switch ( this.game.getCell(w,h) )
				{
					case 0 :        color = 0x000000; break;
					case 1 :        color = 0x666666; break;
					case 2 :        color = 0x000044; break;
					case 3 :        color = 0x440000; break;
					default :       color = 0x666666; break;
				}

				if ( this.game.getCell(w,h) != 0)
				{
					g.setColor(color);
		  
					// Fill Rectangle
					g.fillRect(leftBorder + (w * blockSize) ,topBorder + (h * blockSize ) + fontHeight, blockSize ,blockSize);
				}
			}
		}

		topBorder = 0;

		// Draw image
		g.drawImage(logo,
				(width/2) - (logo.getWidth()/2),
				topBorder ,0);

		// Menu rows start below the logo, one every fontHeight + 2 pixels.
		topBorder += logo.getHeight();

		
		for ( int i = 0 ; i < this.menu.getCount(); i++ )
		{
			String menuString = this.menu.getItem(i);

      // Set Font
      g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));

			int menuStringWidth = g.getFont().stringWidth(menuString);
	
			menuTextWidth = menuTextWidth < menuStringWidth ? menuStringWidth : menuTextWidth;

			int leftPos = width /2  - menuStringWidth / 2;

			if ( this.menu.getSelected() == i )
			{
				g.setColor(0x7AAF24);
				// The bar is centred on the widest item, with 5 pixels of margin on each side.
				g.fillRect(((width/2) - (this.menuTextWidth/2) ) - 5 ,topBorder + (i * (fontHeight+2)) ,this.menuTextWidth +10,fontHeight ); 
				g.setColor(0xFFFFFF);
				
			}
			else
			{ 
				// No selected item
				g.setColor(0xDDDDDD);
			}

			g.drawString(menuString ,leftPos, topBorder + (i * (fontHeight+2)) , Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawHallOfFame(Graphics g)
	{
		int width  = screenWidth;
		int height = screenHeight;
		// Takes its height from the bold medium font, unlike drawGame and drawMenu, which use the
		// font the Graphics already carries.
		int fontHeight = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM).getHeight();

		// Set Font
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));

		// Paint black background
		g.setColor(0x000000);
		g.fillRect(0,0,width,height);

		// Paint the background
		int columns = GameLogic.getColumns();
		int rows = GameLogic.getRows();
		int largestBlockWidth = width /  columns;
		int largestBlockHeight = (height - fontHeight) / rows;
 
		// Calculate the width and the height of one block ( square )
		int blockSize = largestBlockWidth > largestBlockHeight ? largestBlockHeight  : largestBlockWidth;

		int leftBorder = (width - ( blockSize * columns )) / 2;
		int topBorder = 0;

		// Paint black background
		g.setColor(0x000000);
		g.fillRect(0,0,width,height);
		
		// Draw free positions
		for ( int w = 0 ; w < columns; w ++ )
		{
			for ( int h = 0 ; h < rows; h ++ )
			{
				int color = 0;
        
				switch ( this.game.getCell(w,h) )
				{
					case 0 :        color = 0x000000; break;
					case 1 :        color = 0x666666; break;
					case 2 :        color = 0x000044; break;
					case 3 :        color = 0x440000; break;
					default :       color = 0x666666; break;
				}

				if ( this.game.getCell(w,h) != 0)
				{
					g.setColor(color);
		  
					// Fill Rectangle
					g.fillRect(leftBorder + (w * blockSize) , topBorder + (h * blockSize ) + fontHeight, blockSize ,blockSize);

				}
			}
		}
    
		g.drawImage(logo,
			(width/2) - (logo.getWidth()/2),
			topBorder ,0);

		topBorder += logo.getHeight();

		// Set Font
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));

		// Draw rectangle for game
    g.setColor(0x7AAF24);
		// The panel is one title row plus maxLinesOnScreen + 1 text rows, each fontHeight tall,
		// with one extra pixel.
		g.fillRect(0 ,topBorder  ,screenWidth, 1 + (maxLinesOnScreen + 2) * fontHeight);

		if (scrollOffset > 0)
			g.drawImage(arrowUpImage,screenWidth -arrowUpImage.getWidth() -2,topBorder + fontHeight + 2,0);

		// Uses the same bound that handleInput applies before stepping down. With 10 lines and
		// maxLinesOnScreen 7, the arrow shows while the offset is 0 or 1. The largest offset, 2,
		// shows rows 2 to 9, which is the last entry.
		if (scrollOffset <= messageLineCount - maxLinesOnScreen  - 2)
			g.drawImage(arrowDownImage, screenWidth -arrowDownImage.getWidth() -2 ,topBorder + (fontHeight * (maxLinesOnScreen + 2) ) + 2 - arrowDownImage.getHeight(),0);

		// Draw rectangle for top line
		g.setColor(0x000000);
		g.fillRect(1,topBorder  + 1,screenWidth -2 ,fontHeight + 2);
    
		g.setColor(0xFFFFFF);
		g.drawString("hall of fame" ,5,topBorder + 2, Graphics.LEFT | Graphics.TOP);


		// Relies on showHallOfFame having set messageLineCount to 10, the length of highScores.
		// Row k below the title is drawn at (k+1) font heights.
		for ( int i = scrollOffset ; i < scrollOffset + maxLinesOnScreen + 1 && i < this.messageLineCount; i++ )
		{
			String rankString = "" + (i+1) + ". ";
			String nameString = this.highScores[i].name;
			String scoreString = " " + this.highScores[i].score;

			//Set Color to white
			g.setColor(0xFFFFFF);
      
			// Calculate scoreWidth
			int scoreWidth = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM).stringWidth(scoreString);

			// Calculate rank width
			int rankWidth = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM).stringWidth("10. ");
      
			int rankX = 5;
			int nameX = rankX + rankWidth;
			// Right-aligns the score and leaves room for the arrow images at the right edge.
			int scoreX = width -  scoreWidth - 5 - arrowUpImage.getWidth() - 2;
      
			// Output date
			g.drawString(rankString, rankX,    topBorder + 1 + (( i -scrollOffset +1) * fontHeight), Graphics.LEFT | Graphics.TOP);
			g.drawString(nameString, nameX,   topBorder + 1 + (( i -scrollOffset +1) * fontHeight), Graphics.LEFT | Graphics.TOP);
			g.drawString(scoreString, scoreX, topBorder + 1 + (( i -scrollOffset +1) * fontHeight), Graphics.LEFT | Graphics.TOP);
		}

		// Reset confirmation state
		if ( this.game.getState() == 7)
		{
			// Display confirm reset information
			String resetString = "reset Hall Of Fame?";

			int resetWidth = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM).stringWidth(resetString);
    
			g.setColor(0x000000);
			// The box encloses both lines: "Would you like to" sits one font height above the
			// centre, and the question sits at the centre.
			g.fillRect((width/2)- ( resetWidth/2 ) - 5, (height/2)-fontHeight - 5,resetWidth + 10,(fontHeight *2)+10);
      
			g.setColor(0xFFFFFF);
			g.drawString(resetString,(width/2)- ( resetWidth/2 ), (height/2) ,  Graphics.LEFT | Graphics.TOP);
			g.drawString("Would you like to",(width/2)- ( resetWidth/2 ), (height/2)  - fontHeight,  Graphics.LEFT | Graphics.TOP);

		}
	}

	private void drawMessageScreen(Graphics g)
	{
		int width  = screenWidth;
		int height = screenHeight;
		int fontHeight = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM).getHeight();
 
		// Set Font
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));

		// Paint black background
		g.setColor(0x000000);
		g.fillRect(0,0,width,height);

		// Paint the background
    
		int topBorder = 0;

		g.drawImage(logo,
			(width/2) - (logo.getWidth()/2),
			topBorder ,0);

		topBorder += logo.getHeight();

		// Draw rectangle for game
    g.setColor(0x7AAF24);
		g.fillRect(0 ,topBorder ,screenWidth,1 + (maxLinesOnScreen + 2) * fontHeight);
    
		// Draw arrows
		if (scrollOffset > 0)
			g.drawImage(arrowUpImage, screenWidth -arrowUpImage.getWidth() -2 ,topBorder + fontHeight + 2,0);

		// Same scroll bound as the hall of fame, applied to the wrapped message lines.
		if (scrollOffset <= messageLineCount - maxLinesOnScreen - 2)
			g.drawImage(arrowDownImage, screenWidth -arrowDownImage.getWidth() -2 ,topBorder + (fontHeight * (maxLinesOnScreen + 2) ) + 2 -arrowDownImage.getHeight() ,0);

		// Draw rectangle for top line
		g.setColor(0x000000);
		g.fillRect(1,topBorder + 1 ,screenWidth -2 ,fontHeight + 2);
    
		g.setColor(0xFFFFFF);
		g.drawString(this.screenTitle ,5,topBorder + 2, Graphics.LEFT | Graphics.TOP);


		// Draws at most maxLinesOnScreen + 1 lines from scrollOffset, and stops at the last filled
		// entry of messageLines.
		for ( int i = scrollOffset ; i < scrollOffset + maxLinesOnScreen + 1 && i < this.messageLineCount; i++ )
		{
			//Set Color to white
			g.setColor(0xFFFFFF);
		
			// Output text
			g.drawString(this.messageLines[i], 5   ,topBorder + 1 + (( i -scrollOffset +1) * fontHeight), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Tick.<br>
	 * Advances the game by one step where needed and repaints the screen.
	*/
	public final void tick()
	{

		// Handle tick
		switch ( this.game.getState() )
		{ 
			// Main menu, the game runs in the background
			case 1:	
			{
   			  this.game.step();
			  if ( this.game.isPlayerDead() || this.game.isOpponentDead() )
			  {
			  	this.game.newRound();
			  }

				// Repaint
			  repaint();
				break;   
			} 

			// Main game is running state
			case 2: 
			{
   			  // Only the running game plays a result sound. The failure sound is chosen when the
   			  // player is dead, even if the opponent also died in the same step.
   			  this.game.step();
			  // Check if someone won this round
			  if ( this.game.isPlayerDead() || this.game.isOpponentDead() )
			  {
			  	// Play the correct sound depending on result of the round
			  	if ( this.game.isPlayerDead() )
				    playSound(failureSound);
			  	else
				    playSound(successSound);

			  	// Create a new round
			  	this.game.newRound();
			  }

				// Repaint
			  repaint();
				break;
			}

			// Hall of fame, the game runs in the background
			case 6: 
			{
   			  this.game.step();
			  if ( this.game.isPlayerDead() || this.game.isOpponentDead() )
			  {
			  	this.game.newRound();
			  }

				repaint();
				break;
			}

			// Reset confirmation
			case 7: 
			{
				repaint();
				break;
			}

			// Message screen
			case 8: 
			{
				repaint();
				break;
			}
		} 
	}

	/**
	 * Handles inputs.
	 */
	public final void handleInput()
	{
		// Main game running
		if ( this.game.getState() == 2 )
		{
			// Move player according to key states
			int keyStates = this.getKeyStates();

			if ((keyStates & GameCanvas.LEFT_PRESSED) != 0)
			{
				this.game.turn(4);
			}
			if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0)
			{
				this.game.turn(2);
			}
			if ((keyStates & GameCanvas.UP_PRESSED) != 0)
			{
				this.game.turn(1);
			}
			if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
			{
				this.game.turn(3);
			}

		}

		// Main menu
		if ( this.game.getState() == 1 )
		{
			int prevKeyStates = lastKeyStates;
     
			// Read current key states.
			int keyStates = this.getKeyStates();

			// An unchanged key state returns from the whole method. This is what makes each menu
			// press act once.
			if ( prevKeyStates == keyStates )
			{
				lastKeyStates = keyStates;
				return;
			}

			lastKeyStates = keyStates;

			if ((keyStates & GameCanvas.UP_PRESSED) != 0)
			{
				playSound (menuSound);
				menu.up();
			}

			if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
			{
				playSound (menuSound);
				menu.down();
			}

			// Selection indexes match the menu items: 0 starts play at speed 250, 3 opens the hall
			// of fame, 4 toggles and saves sound, 5 shows help, and 1, 2 and 6 only change the
			// state number.
			if ((keyStates & GameCanvas.FIRE_PRESSED) != 0)
			{
				playSound (menuSound);
				switch ( menu.getSelected() )
				{
					case 0: 
					{
						hideMainMenu();
						this.game.setSpeed(250);
						startGame();
						break; 
					}
					case 1: 
					{
						setState(9);
						break; 
					}
					case 2: 
					{
						setState(10);
						break; 
					}
					case 3: 
					{
						showHallOfFame();
						break; 
					}
					// sound
					case 4: 
					{
						// The label of item 4 is rewritten right after the value is saved, so the
						// menu shows the new setting.
						soundOn = 1 - soundOn;					
						saveOptions(soundOn);
						updateSoundMenuItem();
						break; 
					}
					case 5: 
					{
						showHelp();
						break; 
					}
					case 6: 
					{
						setState(3);
						this.game.setSpeed(0);
						break; 
					}
				} 
		    
			}
		}

		// Return to the main menu on FIRE
		if ( this.game.getState() == 4 )
		{
			// Storing the bits here means that a FIRE still held when the menu is next polled
			// matches lastKeyStates. It is then ignored instead of selecting a menu item.
			lastKeyStates = getKeyStates();

			if ((lastKeyStates & GameCanvas.FIRE_PRESSED) != 0)
			{
				this.game.setState(1);
				this.game.setSpeed(180);
			}
		}

		// Message screen or hall of fame scrolling
		if ( this.game.getState() == 8 ||  this.game.getState() == 6  )
		{
			int prevKeyStates = lastKeyStates;
     
			// Read current key states.
			int keyStates = this.getKeyStates();

			if ( prevKeyStates == keyStates )
			{
				lastKeyStates = keyStates;
				return;
			}

			lastKeyStates = keyStates;

			if ((keyStates & GameCanvas.UP_PRESSED) != 0)
			{
				scrollOffset -= scrollOffset > 0 ? 1: 0; 
			}

			if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
			{
				// Steps down only while the offset is at most messageLineCount - maxLinesOnScreen
				// - 2. The last step therefore brings the final line into the maxLinesOnScreen + 1
				// visible rows.
				scrollOffset += scrollOffset <= messageLineCount - maxLinesOnScreen  - 2  ? 1: 0; 
			}
		}

	}

	/**
	 * Returns the current level.
	 * @return The current game's level.
	 */
	public final int getLevel() {
		return game.getLevel();
	}

	/**
	 return true if the game is over
	 */
	public final boolean isGameOver()
	{
		return game.isGameOver();
	}


	/**
	 Restarts the game
	 */
	public final void restartGame()
	{
		game.reset();
	}


	/**
	 Returns the curren score
	 */
	public final int getScore()
	{
		return game.getScore();
	}

	/**
	 Returns the current state.
	 */
	public final int getState()
	{
		return game.getState();
	}


	/**
	 Sets the state.
	 */
	public final void setState(int state)
	{
		game.setState(state);	
	}

	/**
	 * Sets state 1 and adds the two menu commands. The hide methods for the other screens call
	 * this first and then remove their own commands.
	 */
	public final void showMainMenu()
	{
		setState(1);
		addCommand(cmdPlay);
		addCommand(cmdHighScores);
	}

	public final void hideMainMenu()
	{
		removeCommand(cmdPlay);
		removeCommand(cmdHighScores);
	}

  public final void showHallOfFame()
	{
		hideMainMenu();
		setState(6);
		// Ten rows, matching highScores, so the shared scroll logic never indexes past the array.
		messageLineCount = 10;
		scrollOffset = 0;
		addCommand(cmdBack);
		addCommand(cmdStart);
		addCommand(cmdClearScores);
		addCommand(cmdReturn);
		addCommand(cmdHelp);
	}

	public final void hideHallOfFame()
	{
		showMainMenu();
		removeCommand(cmdBack);
		removeCommand(cmdStart);
		removeCommand(cmdClearScores);
		removeCommand(cmdReturn);
		removeCommand(cmdHelp);
	}

	public final void showResetConfirm()
	{
		hideMainMenu();
		setState(7);
		addCommand(cmdNo);
		addCommand(cmdYes);
	}

	/**
	 * Removes only the two commands. The caller has to choose the next state.
	 */
	public final void hideResetConfirm()
	{
		removeCommand(cmdNo);
		removeCommand(cmdYes);
	}
  

  /**
   * Copies the name and score of the first ten entries into this canvas's own objects. The source
   * needs at least ten non-null entries.
   */
  public final void copyHighScores( HighScore[] highScore )
	{
		for (int i = 0 ; i < 10; i++)
		{
			this.highScores[i].name		= highScore[i].name;
			this.highScores[i].score	= highScore[i].score;
		}
	}

  public final void startGame()
	{
    // Adds cmdPlay again, after hideMainMenu removed it when play was chosen from the menu.
    addCommand(cmdPlay);
		addCommand(cmdMenu);
		this.game.setSpeed(250);
		this.game.newRound();
		this.game.prepareRound();
		// Start moving right
		this.game.turn(2);
	}

	public final void hidePlayCommands()
	{
		removeCommand(cmdPlay);
		removeCommand(cmdMenu);
	}


  /**
   * showHelp
   */
  public final void showHelp()
	{
		hideMainMenu();
		
		this.screenTitle = "help";
		// Wraps the text into messageLines and resets the scroll before state 8 shows it.
		wrapMessage("The target of the game is to get as many points as possible. Your target is to leave no space for the opponent computer to grow before you hit an occupied cell. Use the arrows to change the direction of your worm and make sure you don't hit anything. Each successful round increases the level number and makes the game go faster. The score you receive in each successful round is equal to the number of points filled by your color multiplied by the level number.");
		setState(8);
		addCommand(cmdNext);
		addCommand(cmdPrevious);
		addCommand(cmdReturn);
		addCommand(cmdHelp);
	}

  public final void hideHelp()
	{
	  showMainMenu();
		removeCommand(cmdNext);
		removeCommand(cmdPrevious);
		removeCommand(cmdReturn);
		removeCommand(cmdHelp);
	}

  /**
   * showAbout
   */
  public final void showAbout()
	{
	  // hideHelp calls showMainMenu, which sets state 1 and adds the menu commands. hideMainMenu
	  // then removes those commands again, so only the about commands are added below.
	  hideHelp();
	  hideMainMenu();

		this.screenTitle = "about";
		wrapMessage("Roadblock, our best arcade game, will allow you hours of fun play in which you will not be able to stop playing. In this addictive game you need to block the opponent (mobile phone) road before it blocks you. The first couple of times are easy, but, as time goes by, you will find it very hard to compete with the automatic logic applied by the computer as the speed increases from level to level. Do you have what it takes to be in our top 5 score hall of fame? Prove it! See you in our hall of fame.");
		setState(8);
		addCommand(cmdAbout);
		addCommand(cmdReturn);
		addCommand(cmdHelp);
	}

  public final void hideAbout()
	{
	  showMainMenu();
		removeCommand(cmdAbout);
		removeCommand(cmdReturn);
		removeCommand(cmdHelp);
	}

  /**
   * showSubmitResult
   */
  public final void showSubmitResult(String msg)
	{
    // Leaves the command set unchanged and only replaces the title, the lines and the state.
    this.screenTitle = "highscore submit";
		wrapMessage(msg);
		setState(8);
	}

  /**
   * wrapMessage
   */
  private static void wrapMessage(String msg)
	{
		// breakIndex tracks the last space or newline seen. A line is cut when the current index
		// runs more than maxLettersPerLine past startIndex, at a newline, or at the last
		// character.
		int lineIndex = 0 ;
		int startIndex = 0;
		int breakIndex = 0;
    
		for ( int i = 0; i < msg.length(); i++ )
		{
			if ( msg.substring(i,i+1).equals(" ") )
			{
				breakIndex = i;
			}
			if ( msg.substring(i,i+1).equals("\n") )
			{
				breakIndex = i;
			}
			// With a limit of 10, "the quick brown fox" is cut at i=11, giving 0..9 "the quick".
			// The next line starts at 10, and the last character sets breakIndex to 19, giving
			// "brown fox".
			if ( (i - startIndex) > maxLettersPerLine || msg.substring(i,i+1).equals("\n") || i == msg.length() - 1 )
			{
				if ( msg.substring(i,i+1).equals("\n")   )
					i++;
        
				if (  i == msg.length() - 1 )
					breakIndex = i+1;

  			// The space at breakIndex is left out of the line, and the next line starts after it.
  			// Setting i to breakIndex, followed by the loop's i++, resumes scanning one character
  			// into the new line.
  			messageLines[lineIndex] = msg.substring(startIndex,breakIndex);
				breakIndex++;
			  startIndex = breakIndex;
				i = breakIndex;
				lineIndex++;		   
			}

			if ( lineIndex >= messageLines.length) break;
		}
		// Storing the count here bounds drawMessageScreen and the down-scroll limit.
		messageLineCount = lineIndex;
		scrollOffset=0;
	}

  /**
   * playSound
   *
   * @param str String
   */
  private void playSound(String str)
	{
		// With sound off, no resource is opened and no player is created.
		if ( soundOn == 0 ) return;

		try
		{
			InputStream is 		= this.getClass().getResourceAsStream(str);
			// Each call creates a new player. The listener closes the player at the end of the
			// media, which releases it once its sound has played.
			Player player = Manager.createPlayer(is , "audio/x-wav");

			// Each player is closed when its sound ends.
			player.addPlayerListener(new PlayerListener()
			{
				public void playerUpdate(Player p, String event, Object eventData)
				{
					if (PlayerListener.END_OF_MEDIA.equals(event)) p.close();
				}
			});
			player.start();
		}

		catch (IOException e)
		{
		    System.out.println(e.toString());
		}

		catch(MediaException e)
		{
		    System.out.println(e.toString());
		}
	}

  /**
   * loadOptions
   */
  private void loadOptions ()
	{
		try
		{
			// Record 1 of the "options" store holds soundOn as decimal text. A missing store leads
			// to resetOptions, which writes "1" and, once that is written, loads again.
			RecordStore r = RecordStore.openRecordStore("options", false);
			byte[] data = r.getRecord(1);
			String dat = new String(data);
			r.closeRecordStore();
			soundOn = Integer.parseInt(dat);	
			// Makes the menu label agree with the stored value. This depends on menu already
			// existing.
			updateSoundMenuItem();
		} 

		catch(RecordStoreException e)
		{
			System.out.println("RecordStore Not Found");
			resetOptions();
		}
		
	}

  /**
   * resetOptions
   */
  private void resetOptions()
	{
		System.out.println("Someone just called resetOptions()");

		// Default sound setting, on. It is written so the store exists, and then loadOptions reads
		// it back.
		String num2save = "1";

		try
		{
			RecordStore r = RecordStore.openRecordStore("options", true);

			byte[] data = num2save.getBytes();

			// An empty store gets a new record, which is record 1 in a new store. Otherwise record
			// 1 is overwritten, the same record loadOptions reads.
			if (r.getNumRecords() == 0)
			{
				r.addRecord(data,0,data.length);
			} else {
				r.setRecord(1,data,0,data.length);
			}
			r.closeRecordStore();

			loadOptions();
		} catch (RecordStoreException e)
		{
			System.err.println("Could not save options");
		}
	}

  /**
   * saveOptions
   */
  private static void saveOptions(int i)
	{
		System.out.println("Someone just called saveOptions()");
			
		// Stored as decimal text so that loadOptions can read it back with Integer.parseInt.
		String num2save = i + "";
		
		
		try
		{
			RecordStore r = RecordStore.openRecordStore("options", true);
		    
			byte[] data = num2save.getBytes();
			
			if (r.getNumRecords() == 0)
			{
				r.addRecord(data,0,data.length);
			} else {
				r.setRecord(1,data,0,data.length);
			}
			r.closeRecordStore();
			return;
		} catch (RecordStoreException e)
		{
			System.err.println("Could not save options");
		}
	}

  /**
   * updateSoundMenuItem
   */
  private void updateSoundMenuItem()
	{
		// Index 4 is the item that the menu's FIRE case 4 toggles. The concatenation produces a
		// double space, as in "sound  on".
		menu.setItem(4,"sound " + (soundOn == 1 ? " on" : " off"));
	}

}
