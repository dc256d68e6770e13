/*
 * Draws the game-mode menu and routes key presses to a game, a help screen, a ranking screen or an
 * advanced start. openMode selects a mode (0 to 5) and reads that mode's stored value; showNotify
 * then sets whether a fourth, advanced row appears. A single static instance is shared, and
 * releaseResources drops it, so the next getInstance builds a fresh canvas. restoreScreen is the
 * way back from a game. If the game is paused, the menu switches to a two-row continue layout.
 * Otherwise the game is reset and disposed, and screen 5 is shown.
 */
package unnamed;

import QDog.QDogMIDlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends FullCanvas {
	private Image background = null;

	public static Displayable instance;

	private int selectedIndex = 0;
	public Displayable previousScreen;

	/**
	 * Mode 0 to 4 picks one game; mode 5 picks a random game each time (mixedMode).
	 */
	public static int menuMode;
	public static boolean mixedMode;
	
	public static int[] slotValues = new int[5];
	public static int[] slotCounts = new int[5];

	/**
	 * Row i's arrow is drawn at y = menuY + i * rowHeight, so row 1 sits at 68 and row 3 at 104;
	 * text is drawn 3 pixels higher.
	 */
	private static int menuX = 40;
	private static int menuY = 50;
	private static int rowHeight = 18;

	private static int textX = 60;

	/**
	 * True only while a paused game can be resumed; the menu then has two rows instead of three or
	 * four.
	 */
	private static boolean continueMode = false;
	/**
	 * Read by showRandomScreen so that a randomly chosen game also starts at level 25.
	 */
	public static boolean advancedStart = false;

	public static synchronized Displayable openMode(int mode) {
		// The return value is the shared instance, which is reused if it already exists.
		instance = getInstance();
		menuMode = mode;

		// Stored values above 999 are clamped, so 1234 becomes 999.
		currentValue = HighScoreStore.getScore(menuMode);
		if(currentValue > 999)
			currentValue = 999;
		continueMode = false;
		return instance;
	}

	public static synchronized Displayable getInstance() {
		if (instance == null) {
			instance = new MenuCanvas();
		}

		return instance;
	}

	private MenuCanvas() {
	}

	/**
	 * Runs from showNotify, so it must come after openMode has set currentValue and menuMode; mode
	 * 0 never gets the advanced row.
	 */
	private void loadResources() {
		// The advanced mode entry appears once the stored value reaches 35
		if(currentValue >= 35 && menuMode != 0)
			advancedMode = 1;
		else
			advancedMode = 0;
		try {
			if (background == null)
				background = Image.createImage("/images/ui/gameg.png");
		} catch (Exception e) {
		}
	}

	public final void hideNotify() {
		// The image is dropped whenever the menu is hidden; loadResources reloads it when the menu
		// is shown again.
		background = null;
		System.gc();
	}

	public final void showNotify() {
		loadResources();

		HighScoreStore.getScore(6);
		
		// Each time the menu appears, the cursor returns to the top row.
		selectedIndex = 0;
	}

	public final void paint(Graphics g) {
		g.setColor(94,229,254);
		// Clears a fixed 128 by 128 area behind the background image.
		g.fillRect(0, 0, 128, 128);
		g.drawImage(background, 0, 0, g.LEFT | g.TOP);


		g.drawImage(QDogMIDlet.arrowImage, menuX, menuY + selectedIndex * rowHeight, Graphics.LEFT | Graphics.TOP);

		Font font_small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font_small);
		g.setColor(137,110,54);

		if(continueMode)
		{
			g.drawString("继续游戏", textX, menuY - 3, g.LEFT|g.TOP);
		}
		else
		{
			g.drawString("开始游戏", textX, menuY - 3, g.LEFT|g.TOP);
			g.drawString("排行榜", textX, menuY + rowHeight * 2 - 3, g.LEFT|g.TOP);
			if(advancedMode == 1)
				g.drawString("高级模式", textX, menuY + rowHeight * 3 - 3, g.LEFT|g.TOP);
		}
		// This label is drawn in both layouts at row 1, so in continue mode the two rows are rows
		// 0 and 1.
		g.drawString("游戏说明", textX, menuY + rowHeight - 3, g.LEFT|g.TOP);

		g.drawString("确定", 28, 113, g.RIGHT|g.TOP);
		g.drawString("返回", 100, 113, g.LEFT|g.TOP);
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
		// -7 and -6 handle the two soft-key presses, matching the right label ("返回") and the left
		// label ("确定") drawn at the bottom.
		case -7:
			returnToMenu();
			break;
		case -6:
			activateSelection();
			break;
		default:
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				if(continueMode)
				{
					selectedIndex = (selectedIndex + 1) % 2;
				}
				else
				{
					// Adding rows minus one and taking the remainder moves the cursor up with
					// wrap-around: with 3 rows, row 0 goes to 2; with the advanced row, row 0 goes
					// to 3.
					selectedIndex = (selectedIndex + (2 + advancedMode)) % (3 + advancedMode);
				}				
				repaint();
				System.gc();
				return;
			case Canvas.DOWN:
				if(continueMode)
				{
					selectedIndex = (selectedIndex + 1) % 2;
				}
				else
				{
					selectedIndex = (selectedIndex + 1) % (3 + advancedMode);
				}
				repaint();
				System.gc();
				return;
			case Canvas.FIRE:
				activateSelection();
				System.gc();
				return;
			}
			break;
		}
		System.gc();
	}

	private void releaseResources() {
		background = null;
		// Clearing the static instance forces getInstance to build a new canvas the next time the
		// menu is opened.
		instance = null;
		System.gc();
	}

	private void activateSelection() {
		Display display = Display.getDisplay(QDogMIDlet.instance);
		advancedStart = false;
		// Every branch of the inner mode switch returns, so case 0 never falls through into case
		// 1.
		switch (selectedIndex) {
		case 0:
			Displayable screen = null;
			switch (menuMode) {
			case 0:
				// When resuming, the menu is not released before the game screen is shown.
				if(continueMode)
				{
					screen = LadderGame2.getInstance();
					display.setCurrent(screen);
					return;
				}
				releaseResources();
				screen = LadderGame2.getInstance();
				display.setCurrent(screen);
				return;
			case 1:
				if(continueMode)
				{
					screen = LadderGame.getInstance();
					display.setCurrent(screen);
					return;
				}
				releaseResources();
				screen = LadderGame.getInstance();
				display.setCurrent(screen);
				return;
			case 2:
				if(continueMode)
				{
					screen = WoodJumpGame.getInstance();
					display.setCurrent(screen);
					return;
				}
				releaseResources();
				screen = WoodJumpGame.getInstance();
				display.setCurrent(screen);
				return;
			case 3:
				if(continueMode)
				{
					screen = KnifeThrowGame.getInstance();
					display.setCurrent(screen);
					return;
				}
				releaseResources();
				screen = KnifeThrowGame.getInstance();
				display.setCurrent(screen);
				return;
			case 4:
				if(continueMode)
				{
					screen = DogShootGame.getInstance();
					display.setCurrent(screen);
					return;
				}
				releaseResources();
				screen = DogShootGame.getInstance();
				display.setCurrent(screen);
				return;
			case 5:
				mixedMode = true;
				if(continueMode)
				{
					releaseResources();
					// Mixed mode resumes whichever random game was last running.
					display.setCurrent(GameCanvas.currentScreen);
					return;
				}
				releaseResources();
				showRandomScreen();
				return;
			default:
				return;
			}
		case 1:
			screen = new InputForm(4, menuMode);
			display.setCurrent(screen);
			break;
		case 2:
			screen = GameScreen.getScreen(4);
			display.setCurrent(screen);
			break;
		case 3:
			// Advanced mode starts the game at level 25
			advancedStart = true;
			releaseResources();
			switch(menuMode)
			{
			case 1:
				screen = LadderGame.getInstance();
				((LadderGame)screen).level = 25;
				display.setCurrent(screen);
				return;
			case 2:
				screen = WoodJumpGame.getInstance();
				((WoodJumpGame)screen).level = 25;
				display.setCurrent(screen);
				return;
			case 3:
				screen = KnifeThrowGame.getInstance();
				((KnifeThrowGame)screen).level = 25;
				display.setCurrent(screen);
				return;
			case 4:
				screen = DogShootGame.getInstance();
				((DogShootGame)screen).level = 25;
				display.setCurrent(screen);
				return;
			case 5:
				mixedMode = true;
				releaseResources();
				showRandomScreen();
				return;
			default:				
				return;
			}
		}
	}

	private static void showRandomScreen()
	{
		Displayable screen;
		// Cleared before a new random game is chosen.
		GameCanvas.currentScreen = null;
		// The result is always 0 to 3. Even Integer.MIN_VALUE, whose absolute value stays
		// negative, gives 0 because it is divisible by 4.
		int displayScreen = Math.abs(new Random().nextInt()) % 4;
		switch (displayScreen)
		{
		case 0:
			screen = LadderGame.getInstance();
			if(advancedStart)
				((LadderGame)screen).level = 25;
			Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
			break;
		case 1:
			screen = WoodJumpGame.getInstance();
			if(advancedStart)
				((WoodJumpGame)screen).level = 25;				
			Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
			break;
		case 2:
			screen = KnifeThrowGame.getInstance();
			if(advancedStart)
				((KnifeThrowGame)screen).level = 25;
			Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
			break;
		default:
			screen = DogShootGame.getInstance();
			if(advancedStart)
				((DogShootGame)screen).level = 25;
			Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
			break;
		}
		// Every branch yields a GameCanvas, so a normal start resets the chosen game to level 0.
		if(!advancedStart)
			((GameCanvas)screen).level = 0;
	}
	
	/**
	 * The screen must be a GameCanvas or null; a paused game keeps it and shows this menu in
	 * continue layout, while any other case ends it through returnToMenu.
	 */
	public final void restoreScreen(Displayable screen) {
		previousScreen = screen;
		boolean paused = false;
		if (screen != null)
			paused = ((GameCanvas) screen).paused;
		if (screen != null && paused) {
			continueMode = true;
			Display.getDisplay(QDogMIDlet.instance).setCurrent(this);
		}
		else if (screen != null && !paused)
		{
			continueMode = false;
			returnToMenu();
		}
		else
		{
			continueMode = false;
			returnToMenu();
		}
	}

	/**
	 * The previous game is reset and disposed before screen 5 is shown, and mixedMode is cleared.
	 */
	private void returnToMenu() {
		Display display = Display.getDisplay(QDogMIDlet.instance);
		releaseResources();
		mixedMode = false;
		if(previousScreen != null)
		{
			((GameCanvas)previousScreen).reset();
			((GameCanvas)previousScreen).dispose();
			// Cleared so that a later call does not reset and dispose the same game a second time.
			previousScreen = null;
		}
		System.gc();
		display.setCurrent(GameScreen.getScreen(5));
	}
	
	
	/**
	 * The stored value of the current mode, capped at 999 in openMode; 35 or more unlocks the
	 * advanced row.
	 */
	public static int currentValue;

	/**
	 * 1 adds the fourth row, which widens the up and down wrap-around from 3 rows to 4.
	 */
	public static int advancedMode = 0;

}
