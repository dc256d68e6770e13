/*
 * Runs a cart-riding game: a wooden cart swings left and right along the ground, and the dog must
 * walk to stay on it until the cart has reached the left limit targetCount times. run ticks every
 * 50 ms, moving the dog and the cart, then updateDog chooses between falling, finishing the round
 * and the dong-image finale; paintFrame draws the scene into the inherited buffer. keyPressed only
 * sets the dog's walking direction. finishRound adds rewards and starts a harder level through
 * resetRound, while a fall ends the game through showResult(2).
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WoodJumpGame extends GameCanvas {
	private Image backgroundImage, wheelImage, dogImage, woodImage, dongImage;
	private int dogX, dogY, dogFrame;
	private int woodX, woodY;
	/**
	 * Left limit of the swing; passing it counts one landing and reverses the cart.
	 */
	private int minX = 18;
	private int moveState, swingDirection, swingSpeed;
	private int woodWidth = 75, wheelFrame = 0;
	/**
	 * landedCount counts swings that reached the left limit; the round is won when it equals
	 * targetCount.
	 */
	private int landedCount, targetCount;
	private int delayTimer = 0;
	private boolean jumpPending = false, fallingFlag = false;
	private int fallTimer = 0;
	private boolean flagShow = false;
	private int fallCount = 0;
	
	public static synchronized Displayable getInstance() {
		if (currentScreen == null) {
			currentScreen = new WoodJumpGame();
		}
		return currentScreen;
	}

	private WoodJumpGame() {
		super();
		try {
			backgroundImage = Image.createImage("/images/game/background.png");
			wheelImage = Image.createImage("/images/game/wheel.png");
			dogImage = Image.createImage("/images/game/dog.png");
			woodImage = Image.createImage("/images/game/wood.png");
			dongImage = Image.createImage("/images/game/dong.png");
		} catch (Exception ex) {
		}
	}

	private void paintFrame() {
		super.bufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (flagShow) {
			super.bufferGraphics.drawImage(dongImage, 8, 73, Graphics.LEFT | Graphics.TOP);
		}

		drawImageClipped(woodImage, woodX, woodY, 0, 0, 39, 17);
		// The cart is drawn as a 39-pixel left piece and a 36-pixel right piece; the right piece
		// is pulled left by 75 - woodWidth, so a narrower cart overlaps its own halves.
		drawImageClipped(woodImage, woodX + 39 - (75 - woodWidth), woodY, 39, 0, 36, 17);
		drawImageClipped(wheelImage, woodX + 13, woodY + 6, 0, wheelFrame * 19, 19, 19);
		drawImageClipped(wheelImage, woodX + woodWidth - 23, woodY + 6, 0, wheelFrame * 19, 19, 19);
		// dogX is the dog's horizontal centre and dogY its feet, since the 32x33 frame is drawn at
		// (dogX - 16, dogY - 33).
		drawImageClipped(dogImage, dogX - 16, dogY - 33, 0 + dogFrame * 32, 0, 32, 33);
		drawStatus();
	}

	private void resetRound() {
		dogX = 60;
		dogY = 93;
		dogFrame = 0;
		woodY = 93;
		swingDirection = 1;
		// Leftward swing speed is 4 + level / 5 plus a random part, capped at 13; at level 30 it
		// is 10 plus randomInt(4).
		swingSpeed = 4 + level / 5 + randomInt(4);
		if (swingSpeed > 13) {
			swingSpeed = 13;
		}
		// The cart narrows one pixel every 3 levels and starts with its right edge at x 140, with
		// the dog centred on it.
		woodWidth = 75 - level / 3;
		woodX = 140 - woodWidth;
		dogX = woodX + woodWidth / 2;
		moveState = 1;
		landedCount = 0;
		// Landings needed: 1 + level / 5 kept within 2..6, so level 1 needs 2 and level 25 or more
		// needs 6.
		targetCount = 1 + level / 5;
		if (targetCount < 2) {
			targetCount = 2;
		}
		if (targetCount > 6) {
			targetCount = 6;
		}
		jumpPending = false;
		flagShow = false;
		fallingFlag = false;
		fallTimer = 0;
		// The first level of a run (1, or 25 in an advanced start) waits 8 ticks before anything
		// moves.
		if (level == 1 || (MenuCanvas.advancedStart && level == 25)) {
			delayTimer = 8;
		} else {
			delayTimer = 0;
		}
	}

	/**
	 * Levels 26..30 hold the stored values loaded into slots 0..4 in mixed mode; otherwise only
	 * slots 0 and 1 are used, matching finishRound and onUpdate.
	 */
	private void initState() {
		// In mixed mode a nonzero level is kept, and slots are cleared only when level is 0.
		if (MenuCanvas.mixedMode) {
			if (level == 0) {
				MenuCanvas.slotCounts[0] = HighScoreStore.getScore(26);
				MenuCanvas.slotCounts[1] = HighScoreStore.getScore(27);
				MenuCanvas.slotCounts[2] = HighScoreStore.getScore(28);
				MenuCanvas.slotCounts[3] = HighScoreStore.getScore(29);
				MenuCanvas.slotCounts[4] = HighScoreStore.getScore(30);
				MenuCanvas.slotValues[0] = 0;
				MenuCanvas.slotValues[1] = 0;
				MenuCanvas.slotValues[2] = 0;
				MenuCanvas.slotValues[3] = 0;
				MenuCanvas.slotValues[4] = 0;
				if (!MenuCanvas.advancedStart) {
					level = 1;
				} else {
					level = 25;
				}
			}
		} else {
			if (!MenuCanvas.advancedStart) {
				level = 1;
			} else {
				level = 25;
			}
			MenuCanvas.slotCounts[0] = HighScoreStore.getScore(26);
			MenuCanvas.slotCounts[1] = HighScoreStore.getScore(27);
			MenuCanvas.slotValues[0] = 0;
			MenuCanvas.slotValues[1] = 0;
		}
		resultShown = false;
		paused = false;
		ended = true;
		finished = true;
		resetRound();
	}

	public final void run() {
		initState();
		running = true;
		while (running) {
			if (!paused) {
				long currentTimeMillis = System.currentTimeMillis();
				if (delayTimer > 0) {
					delayTimer--;
				} else {
					// Dog movement
					if (!fallingFlag) {
						// moveState 1 walks left and 2 walks right at 4 pixels per tick; it
						// persists, so the dog keeps walking until the other direction is pressed.
						switch (moveState) {
							case 0: {
								dogFrame = 0;
								break;
							}
							case 1: {
								dogX -= 4;
								dogFrame = (dogFrame + 1) % 2;
								break;
							}
							case 2: {
								dogX += 4;
								dogFrame = (dogFrame + 1) % 2;
								break;
							}
						}
						// Wood swinging motion
						switch (swingDirection) {
							// On reaching minX the cart bounces to minX + swingSpeed, the dog is
							// shifted by the same step, and the return swing slows to 3. On the
							// final landing the cart is parked at minX - 5 instead.
							case 1: {
								woodX -= swingSpeed;
								if (woodX < minX) {
									woodX = minX + swingSpeed;
									swingDirection = 2;
									dogX -= swingSpeed;
									swingSpeed = 3;
									landedCount++;
									if (landedCount == targetCount) {
										woodX = minX - 5;
									}
								}
								break;
							}
							case 2: {
								woodX += swingSpeed;
								// At the right limit (140 - woodWidth) the cart turns and draws a
								// fresh leftward speed, pushing the dog 2 pixels right.
								if (woodX > 140 - woodWidth) {
									woodX = 140 - woodWidth - swingSpeed;
									swingDirection = 1;
									swingSpeed = 4 + level / 5 + randomInt(4);
									if (swingSpeed > 13) {
										swingSpeed = 13;
									}
									dogX += 2;
								}
								break;
							}
						}
						wheelFrame = (wheelFrame + 1) % 2;
					}

					updateDog();
				}
				if (!running) {
					return;
				}
				paintFrame();
				repaint();
				serviceRepaints();
				long elapsed = System.currentTimeMillis() - currentTimeMillis;
				try {
					if (elapsed < 50L) {
						Thread.sleep(50L - elapsed);
					}
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Checks run in a fixed order: the fall timer, a pending round end, the target landing, the
	 * finale step, and only then the edge tests. Each branch returns, so a dog is never tested for
	 * falling on the tick its round is won.
	 */
	private void updateDog() {
		if (fallingFlag) {
			fallTimer++;
			// A fallen dog stays on screen for 6 ticks before the result is shown.
			if (fallTimer > 5) {
				fallingFlag = false;
				fallTimer = 0;
				showResult(2);
				return;
			}
		}
		if (jumpPending) {
			fallCount = 0;
			if (MenuCanvas.mixedMode) {
				nextLevel();
				return;
			}
			finishRound();
			jumpPending = false;
			return;
		}
		if (landedCount == targetCount) {
			// Incrementing past targetCount makes this branch run only once; finished = false
			// makes keyPressed ignore keys until finishRound sets it again.
			landedCount++;
			moveState = 0;
			flagShow = true;
			finished = false;
			return;
		}
		if (flagShow) {
			// The tick after the finale, the dog steps by swingSpeed and the round ends on the
			// following tick through the jumpPending branch.
			fallCount++;
			dogX += swingSpeed;
			jumpPending = true;
			return;
		}
		// The dog falls off the left edge and is clamped at minX + 16. swingDirection = 0 halts the
		// cart.
		if (dogX < woodX) {
			dogX -= 5;
			if (dogX < minX + 16) {
				dogX = minX + 16;
			}
			dogY = 120;
			dogFrame = 0;
			swingDirection = 0;
			fallingFlag = true;
			return;
		}
		// The right edge allows 13 pixels of slack beyond the cart's width before the dog falls,
		// landing clamped at x 112.
		if (dogX > woodX + woodWidth + 13) {
			dogX += 5;
			if (dogX > 112) {
				dogX = 112;
			}
			dogY = 120;
			dogFrame = 0;
			swingDirection = 0;
			fallingFlag = true;
		}
	}

	public final void keyPressed(int keyCode) {
		if (paused) {
			handleKey(keyCode);
			return;
		}
		if (!finished) {
			return;
		}
		// With no result shown, the soft keys and * stop the timer and the key is consumed.
		if ((keyCode == -7 || keyCode == -6 || keyCode == Canvas.KEY_STAR) && !resultShown) {
			if (ended && !paused) {
				stopTimer();
				repaint();
			}
			return;
		}
		if (keyCode == Canvas.KEY_POUND && !resultShown) {
			return;
		}
		if (resultShown) {
			// On the result screen, -7, # and 0 return to the menu; -6 or FIRE start again, in
			// mixed mode by building level 0.
			if (keyCode == -7 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM0) {
				((MenuCanvas) MenuCanvas.getInstance()).restoreScreen(this);
			} else if (keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE) {
				resultShown = false;
				finished = false;
				if (!running) {
					if (MenuCanvas.mixedMode) {
						dispose();
						Displayable screen = createLevel(0);
						Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
					} else {
						reset();
						thread = new Thread(this);
						thread.start();
					}
				}
			}
		}
		if (!running) {
			return;
		}

		switch (getGameAction(keyCode)) {
			case Canvas.LEFT: {
				moveState = 1;
				return;
			}
			case Canvas.RIGHT: {
				moveState = 2;
				break;
			}
		}
	}

	public final void onUpdate() {
		// Mixed mode records the level as a high score under index 5 and raises all five skills;
		// the single game uses index 2 and skills 0 and 1.
		if (MenuCanvas.mixedMode) {
			if (level > MenuCanvas.currentValue) {
				MenuCanvas.currentValue = level;
				HighScoreStore.recordScore(5, level, "Mixed");
			}

			for (int i = 0; i < 5; i++) {
				raiseSkill(i);
			}
		} else {
			if (level > MenuCanvas.currentValue) {
				MenuCanvas.currentValue = level;
				HighScoreStore.recordScore(2, level, "game2");
			}

			raiseSkill(0);
			raiseSkill(1);
		}
	}

	public final void onDispose() {
		buffer = null;
		bufferGraphics = null;
		backgroundImage = null;
		wheelImage = null;
		dogImage = null;
		woodImage = null;
		dongImage = null;
		System.gc();
	}

	
	private void finishRound() {
		finished = false;
		showLoading(500);
		int savedLevel = level;
		// In an advanced run levels start at 25, so the reward is computed from level - 25. The real
		// level is restored afterwards.
		if (MenuCanvas.advancedStart) {
			level = level - 25;
		}
		// Reward is 10 + level² / 10 per slot, capped at 300: level 12 adds 24, so a slot at 95
		// becomes 119. In an advanced run, level 30 counts as 5 and adds 12.
		int value = MenuCanvas.slotValues[0] + (10 + level * level / 10);
		if (value < 300) {
			MenuCanvas.slotValues[0] = value;
		} else {
			MenuCanvas.slotValues[0] = 300;
		}

		value = MenuCanvas.slotValues[1] + (10 + level * level / 10);
		if (value < 300) {
			MenuCanvas.slotValues[1] = value;
		} else {
			MenuCanvas.slotValues[1] = 300;
		}
		level = savedLevel;

		// The next level starts immediately with a new cart and target; finished = true re-enables
		// keys.
		level++;
		resetRound();
		finished = true;
	}
}
