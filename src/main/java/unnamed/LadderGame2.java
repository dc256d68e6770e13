/*
 * Runs a three-lane climbing game on a 128-pixel canvas: the player's dog climbs ladders while a
 * pre-drawn brick-and-ladder strip scrolls down behind it, and other dogs, a rising fire and
 * falling buns can knock a climber off. run drives a 50 ms tick loop that advances time and level,
 * moves and collides every sprite, calls spawnHazards to start hazards and refill obstacle slots,
 * then has paintFrame draw into the inherited back buffer. keyPressed and keyReleased only set the
 * lane and movement flags that the loop reads on its next tick. Once knocked off, the player's dog
 * falls, and when it passes y 128 the game ends through showResult(0).
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LadderGame2 extends GameCanvas {

	private Image baoziImage, baozi2Image, brickImage, dogImage1, dogImage2, tiziImage, tizi2Image, fireImage;
	private Image wallBuffer;
	private Graphics wallGraphics;

	private int timeAccum, frameTime;
	/**
	 * playerState uses the same encoding as obstacle state: 0 or 1 is a climbing frame, 2 or more
	 * means knocked off and falling.
	 */
	private int barHeight = 0, timeStep = 0, playerLane, playerY = 0, playerState = 0;
	private boolean moveUp, moveDown;
	private int obstacleCount, activeObstacles;
	private int fallSpeed = 2;
	/**
	 * Each row is {lane, y, state}; lane picks the column at 48-pixel spacing, and y == -1000
	 * marks a slot as unused.
	 */
	private int[][] obstacles;

	private boolean fireActive = false;
	private int fireLane, fireY, fireFrame;

	private boolean bunActive = false;
	private int bunLane, bunY, bunHitTimer;

	private boolean bunActive2 = false;
	private int bunLane2, bunY2, bunHitTimer2;

	/**
	 * Collision height for obstacle dogs, also used as the player's height in every hit test.
	 */
	private int obstacleHeight = 26;
	public int tickCount = 0;

	public static synchronized Displayable getInstance() {
		if (currentScreen == null) {
			currentScreen = new LadderGame2();
		}
		return currentScreen;
	}

	private LadderGame2() {
		super();
		try {
			baoziImage = Image.createImage("/images/ladder/baozi.png");
			baozi2Image = Image.createImage("/images/ladder/baozi2.png");
			brickImage = Image.createImage("/images/ladder/brick.png");
			dogImage1 = Image.createImage("/images/ladder/gou1.png");
			dogImage2 = Image.createImage("/images/ladder/gou2.png");
			tiziImage = Image.createImage("/images/ladder/tizi.png");
			tizi2Image = Image.createImage("/images/ladder/tizi2.png");
			fireImage = Image.createImage("/images/ladder/fire.png");


			try {
				// The strip is 63 pixels tall, 9 brick rows of 7 and 7 rung rows of 9, so both
				// patterns repeat seamlessly when paintFrame stacks copies.
				wallBuffer = Image.createImage(128, 63);
				wallGraphics = wallBuffer.getGraphics();
			} catch (Exception ex) {
			}

			int bx = 0, m = 0;
			// draw bricks
			for (int i = 0; i < 63; i += 7) {
				// m toggles 1, 0, 1, ..., so the rows start at x -8 and 0 in turn, offsetting each
				// brick row by half a brick.
				bx = -((m = (m + 1) % 2)) * 8;
				while (bx < 128) {
					wallGraphics.setClip(bx, i, 16, 7);
					wallGraphics.drawImage(this.brickImage, bx - 0, i - 0, 0);
					bx += 16;
				}
			}

			// draw ladders
			for (int i = 0; i < 63; i += 9) {
				// Ladders sit at x 2, 50 and 98, one per lane; (bx - 2) / 48 in paintFrame maps
				// them back to lanes 0, 1 and 2.
				bx = 2;
				while (bx < 128) {
					wallGraphics.setClip(bx, i, 29, 9);
					wallGraphics.drawImage(this.tiziImage, bx - 0, i - 1, 0);
					bx += 48;
				}
			}

			// Bricks and ladders are already baked into wallBuffer, so only the tile is kept.
			this.brickImage = null;
			this.tiziImage = null;
		} catch (Exception ex) {
		}
	}

	private void paintFrame() {
		super.bufferGraphics.setColor(169, 215, 250);
		// Stacks strip copies from a phase that grows with frameTime, so the wall scrolls
		// downward; for frameTime 10 the start is 138 % 63 - 63 = -51, giving copies at -51, 12
		// and 75.
		for (int i = (128 + frameTime) % 63 - 63; i < 128; i += 63) {
			super.bufferGraphics.drawImage(wallBuffer, 0, i, Graphics.LEFT | Graphics.TOP);
		}

		if (fireActive) {
			// Redraws the rungs of the fire's lane with tizi2Image wherever they lie more than 20
			// pixels below fireY, using the same 9-pixel scroll phase as the strip.
			for (int i = (128 + frameTime) % 9 - 9; i < 128; i += 9) {
				for (int bx = 2; bx < 128; bx += 48) {
					if (fireActive && fireLane == (bx - 2) / 48 && i > fireY + 20) {
						drawImageClipped(tizi2Image, bx, i, 0, 1, 29, 9);
					}
				}
			}
		}

		// Climbing frames come from the lower row of the sheet (source y 28); falling frames come
		// from the top row, and state % 2 picks both the frame and an x shift of 30 pixels.
		if (playerState < 2) {
			drawImageClipped(dogImage1, 7 + playerLane * 48, playerY, 4 + playerState * 18, 28, 18, 29);
		} else {
			drawImageClipped(dogImage1, playerLane * 48 - 8 + playerState % 2 * 30, playerY, 0 + playerState % 2 * 22, 0, 22, 28);
		}

		for (int i = 0; i < obstacleCount; i++) {
			if (obstacles[i][2] < 2) {
				drawImageClipped(dogImage2, 7 + obstacles[i][0] * 48, obstacles[i][1], 4 + obstacles[i][2] * 18, 28, 18, 29);
			} else if (obstacles[i][2] >= 2) {
				drawImageClipped(dogImage2, obstacles[i][0] * 48 - 8 + obstacles[i][2] % 2 * 30, obstacles[i][1], 0 + obstacles[i][2] % 2 * 22, 0, 22, 28);
			}
		}

		if (fireActive) {
			drawImageClipped(fireImage, fireLane * 48 - 5, fireY, 0, fireFrame * 24, 42, 24);
			drawImageClipped(fireImage, fireLane * 48 - 5, fireY + 8, 0, (1 - fireFrame) * 24, 42, 24);
		}

		if (bunActive) {
			if (bunHitTimer == 0) {
				super.bufferGraphics.drawImage(baoziImage, 4 + bunLane * 48, bunY, Graphics.LEFT | Graphics.TOP);
			} else {
				super.bufferGraphics.drawImage(baozi2Image, 1 + bunLane * 48, bunY, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (bunActive2) {
			if (bunHitTimer2 == 0) {
				super.bufferGraphics.drawImage(baoziImage, 4 + bunLane2 * 48, bunY2, Graphics.LEFT | Graphics.TOP);
			} else {
				super.bufferGraphics.drawImage(baozi2Image, 1 + bunLane2 * 48, bunY2, Graphics.LEFT | Graphics.TOP);
			}
		}

		// Black bars of barHeight at the top and bottom; with barHeight 0 they draw nothing.
		super.bufferGraphics.setColor(0);
		super.bufferGraphics.fillRect(0, 0, 128, barHeight);
		super.bufferGraphics.fillRect(0, 128 - barHeight, 128, barHeight);
		drawStatus();
	}

	private void resetGame() {
		// timeStep is fixed for the whole game; startGame sets level 1 first, so it is 3 + 0 = 3.
		timeStep = 3 + level / 5;
		timeAccum = 0;
		frameTime = timeAccum;
		tickCount = 0;
		playerLane = 1;
		playerY = 48;
		playerState = 0;
		moveUp = false;
		moveDown = false;
		fireActive = false;
		bunActive = false;
		bunActive2 = false;
		obstacleCount = 10;
		if (obstacles == null) {
			obstacles = new int[obstacleCount][3];
		}
		for (int i = 0; i < obstacleCount; i++) {
			// Marks every slot unused so that spawnObstacles fills all active slots.
			obstacles[i][1] = -1000;
		}
		spawnObstacles();
	}
	// spawn or recycle obstacle dogs each tick sequentially
	private void spawnObstacles() {
		// Fewer dogs at higher levels: level 10 gives 8 active slots, and from level 35 on the
		// floor of 3 applies.
		activeObstacles = 10 - level / 5;
		if (activeObstacles < 3) {
			activeObstacles = 3;
		}
		obstacleCount = 10;
		for (int i = 0; i < obstacleCount; i++) {
			if (i < activeObstacles) {
				// A dog that has scrolled below the screen, or a slot that is unused, is reset to
				// a new lane above the stack in that lane.
				if (obstacles[i][1] > 128) {
					obstacles[i][0] = randomInt(3);
					obstacles[i][1] = spawnY(obstacles[i][0]);
					obstacles[i][2] = randomInt(2);
				} else if (obstacles[i][1] == -1000) {
					obstacles[i][0] = randomInt(3);
					obstacles[i][1] = spawnY(obstacles[i][0]);
					obstacles[i][2] = randomInt(2);
				}
			} else if (obstacles[i][1] > 128) {
				obstacles[i][1] = -1000;
			}
		}
	}
	// find safe Y position for obstacle in a given lane
	private int spawnY(int lane) {
		// Finds the topmost (smallest) y among live dogs in the lane, starting from 0, and places
		// the new dog one obstacleHeight above it; lane dogs at -10 and -40 give -66, and an empty
		// lane gives -26. The slot being refilled never counts, since its y is above 128 or is
		// -1000.
		int highest = 0;
		for (int i = 0; i < obstacleCount; i++) {
			if (obstacles[i][0] == lane && obstacles[i][1] > -1000 && obstacles[i][1] < highest) {
				highest = obstacles[i][1];
			}
		}
		return highest - this.obstacleHeight;
	}

	private void startGame() {
		level = 1;
		resultShown = false;
		finished = true;
		paused = false;
		ended = true;
		resetGame();
		// Loads stored values 26 and 28 into menu slots 0 and 2, the same two slots onUpdate later
		// fills.
		MenuCanvas.slotCounts[0] = HighScoreStore.getScore(26);
		MenuCanvas.slotCounts[2] = HighScoreStore.getScore(28);
		MenuCanvas.slotValues[0] = 0;
		MenuCanvas.slotValues[2] = 0;
	}

	public final void run() {
		startGame();
		running = true;
		while (running) {
			if (!paused) {
				long currentTimeMillis = System.currentTimeMillis();
				// level progression: +1 level every 29 time units
				timeAccum = timeAccum + timeStep;
				frameTime = timeAccum;
				// level is recomputed from elapsed time and replaces the 1 set by startGame: with
				// timeStep 3 it reads 0 for the first 9 ticks and reaches 10 after 100 ticks
				// (timeAccum 300).
				level = timeAccum / 29;
				if (playerState < 2) {
					// tickCount grows by 50 per tick, so the climbing frame flips every second
					// tick.
					if (tickCount % 100 == 0) {
						playerState = (playerState + 1) % 2;
					}
					// y is clamped to 0..99, keeping the 29 px sprite on screen.
					if (moveUp) {
						playerY -= 4;
						if (playerY < 0) {
							playerY = 0;
						}
					}
					if (moveDown) {
						playerY += 4;
						if (playerY > 99) {
							playerY = 99;
						}
					}
				} else {
					// A knocked-off player falls at timeStep + 5 per tick; returning ends this
					// loop and its thread.
					playerY += timeStep + 5;
					if (playerY > 128) {
						showResult(0);
						return;
					}
				}

				for (int i = 0; i < obstacleCount; i++) {
					if (obstacles[i][1] > -1000) {
						if (obstacles[i][2] < 2) {
							// Climbing dogs drift down 1 pixel per tick (3 - 2) while the wall
							// moves timeStep, so relative to the ladders they climb.
							obstacles[i][1] += timeStep - fallSpeed;
							if (tickCount % 100 == 0) {
								obstacles[i][2] = (obstacles[i][2] + 1) % 2;
							}
						} else {
							obstacles[i][1] += timeStep + 5;
						}
						// A hit needs the player's top y strictly inside the dog's 26-pixel span
						// in the same lane. state rises by 2 even for a dog already falling, so it
						// can reach 4 or 6; the < 2 tests and % 2 still handle that.
						if (playerLane == obstacles[i][0] && playerY > obstacles[i][1] && playerY < obstacles[i][1] + obstacleHeight) {
							obstacles[i][2] += 2;
						}
					}
				}

				if (fireActive) {
					fireFrame = (fireFrame + 1) % 2;
					// The fire rises 1 pixel per tick until it is above y 100 (110 from level 30),
					// then jumps 7 or more per tick; at level 40 the fast step is 7 + 2 = 9.
					if (level < 30) {
						if (fireY > 100) {
							fireY--;
						} else {
							fireY -= 7;
						}
					} else {
						if (fireY > 110) {
							fireY--;
						} else {
							fireY -= 7 + level / 20;
						}
					}
					for (int i = 0; i < obstacleCount; i++) {
						if (fireLane == obstacles[i][0] && obstacles[i][1] + obstacleHeight > fireY && obstacles[i][1] < fireY + 32) {
							obstacles[i][2] += 2;
						}
					}
					if (fireY < -50) {
						fireActive = false;
					}
					// The fire spans 32 pixels from fireY; only a climbing player is knocked off.
					if (playerLane == fireLane && playerY + obstacleHeight > fireY && playerY < fireY + 32 && playerState < 2) {
						playerState += 2;
					}
				}

				if (bunActive) {
					// Buns are 14 pixels tall and fall faster with level; after a hit, bunHitTimer
					// counts up each tick and the bun is dropped once it exceeds 5, showing
					// baozi2Image meanwhile.
					bunY += 5 + level / 20;
					if (bunHitTimer <= 0) {
						for (int i = 0; i < obstacleCount; i++) {
							if (bunLane == obstacles[i][0] && obstacles[i][2] < 2 && bunY + 14 > obstacles[i][1] && bunY < obstacles[i][1] + obstacleHeight) {
								bunHitTimer = 1;
								obstacles[i][2] += 2;
							}
						}
						if (bunLane == playerLane && playerState < 2 && bunY + 14 > playerY && bunY < playerY + obstacleHeight) {
							bunHitTimer = 1;
							if (playerState < 2) {
								playerState += 2;
							}
						}
					} else {
						bunHitTimer++;
					}
					if (bunY > 128 || bunHitTimer > 5) {
						bunActive = false;
					}
				}
				if (bunActive2) {
					bunY2 += 5 + level / 20;
					if (bunHitTimer2 <= 0) {
						for (int i = 0; i < obstacleCount; i++) {
							if (bunLane2 == obstacles[i][0] && obstacles[i][2] < 2 && bunY2 + 14 > obstacles[i][1] && bunY2 < obstacles[i][1] + obstacleHeight) {
								bunHitTimer2 = 1;
								obstacles[i][2] += 2;
							}
						}
						if (bunLane2 == playerLane && playerState < 2 && bunY2 + 14 > playerY && bunY2 < playerY + obstacleHeight) {
							bunHitTimer2 = 1;
							if (playerState < 2) {
								playerState += 2;
							}
						}
					} else {
						bunHitTimer2++;
					}
					if (bunY2 > 128 || bunHitTimer2 > 5) {
						bunActive2 = false;
					}
				}

				// spawn/recycle hazards
				spawnHazards();

				// Rechecks running after the updates, so a game stopped during this tick skips
				// painting and sleeping.
				if (!running) {
					return;
				}
				paintFrame();
				repaint();
				serviceRepaints();
				// Sleeps off the rest of a 50 ms frame; tickCount advances by a nominal 50 whether
				// or not the sleep happened.
				long elapsed = System.currentTimeMillis() - currentTimeMillis;
				try {
					if (elapsed < 50L) {
						Thread.sleep(50L - elapsed);
					}
				} catch (InterruptedException ex) {
				}
				tickCount += 50;
			}
		}
	}
	// periodically spawn obstacles, fire, and projectiles
	private void spawnHazards() {
		int fireInterval;
		if (level > 30) {
			fireInterval = 500;
		} else {
			fireInterval = 1000;
		}
		// Intervals are in tickCount units: 1000 is every 20 ticks and 500 is every 10. Fire first
		// appears above level 15, and tickCount > 0 blocks spawning on the very first tick.
		if (tickCount > 0 && tickCount % fireInterval == 0 && level > 15 && !fireActive) {
			fireActive = true;
			fireLane = randomInt(3);
			fireY = 128;
		}
		int bunInterval;
		if (level > 20) {
			bunInterval = 500;
		} else {
			bunInterval = 1000;
		}
		if (tickCount > 0 && tickCount % bunInterval == 0 && !bunActive) {
			bunActive = true;
			bunHitTimer = 0;
			bunLane = randomInt(3);
			bunY = -14;
		}
		// A second bun follows 200 units (4 ticks) after the first, in the mirrored lane: 0 and 2
		// swap, lane 1 stays.
		if (level > 50 && tickCount % bunInterval == 200 && !bunActive2) {
			bunActive2 = true;
			bunHitTimer2 = 0;
			bunLane2 = 2 - bunLane;
			bunY2 = -14;
		}

		spawnObstacles();
	}

	public final void keyPressed(int keyCode) {
		if (paused) {
			handleKey(keyCode);
			return;
		}
		if (!finished) {
			return;
		}
		// With no result shown, the soft keys and * stop the timer, and everything else below is
		// skipped.
		if (!resultShown && (keyCode == Canvas.KEY_STAR || keyCode == -7 || keyCode == -6)) {
			if (ended && !paused) {
				stopTimer();
				repaint();
			}
			return;
		}
		if (keyCode == Canvas.KEY_POUND && !resultShown) {
			return;
		}
		// On the result screen, -7, # and 0 return to the menu; -6 or FIRE restart, in mixed mode
		// by building level 0 and otherwise by resetting and starting a new thread on this canvas.
		if (resultShown) {
			if (keyCode == -7 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM0) {
				((MenuCanvas) MenuCanvas.getInstance()).restoreScreen(this);
				return;
			}
			if (keyCode == -6 || getGameAction(keyCode) == Canvas.FIRE) {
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
			return;
		}
		if (!running) {
			return;
		}

		boolean moveAllowed = true;
		if (playerState < 2) {
			switch (getGameAction(keyCode)) {
				case Canvas.UP: {
					moveUp = true;
					break;
				}
				case Canvas.LEFT: {
					// Lanes wrap: (lane + 2) % 3 is one step left, so lane 0 goes to 2. A move is
					// refused into the fire's lane when the player's lower edge is below fireY.
					if (fireActive && (playerLane + 2) % 3 == fireLane && playerY + obstacleHeight > fireY) {
						moveAllowed = false;
					}
					if (moveAllowed) {
						playerLane = (playerLane + 2) % 3;
					}
					break;
				}
				case Canvas.RIGHT: {
					if (fireActive && (playerLane + 1) % 3 == fireLane && playerY + obstacleHeight > fireY) {
						moveAllowed = false;
					}
					if (moveAllowed) {
						playerLane = (playerLane + 1) % 3;
					}
					break;
				}
				case Canvas.DOWN: {
					moveDown = true;
					break;
				}
			}
		}
	}

	/**
	 * Any key release stops both vertical moves, so holding UP or DOWN moves 4 pixels per tick
	 * until release.
	 */
	public final void keyReleased(int keyCode) {
		moveUp = false;
		moveDown = false;
	}

	public final void onUpdate() {

		if (level > MenuCanvas.currentValue) {
			MenuCanvas.currentValue = level;
			HighScoreStore.recordScore(0, level, "game0");
		}

		// Sum of squares 1² + ... + level², capped at 300: level 9 gives 285 and level 10 gives
		// 385, so 300 is stored.
		int modeVal = level * (level + 1) * (2 * level + 1) / 6;
		if (modeVal < 300) {
			MenuCanvas.slotValues[0] = modeVal;
			MenuCanvas.slotValues[2] = modeVal;
		} else {
			MenuCanvas.slotValues[0] = 300;
			MenuCanvas.slotValues[2] = 300;
		}
		raiseSkill(0);
		raiseSkill(2);

	}

	/**
	 * Drops the buffer and images so their memory can be reclaimed before the next screen loads.
	 */
	public final void onDispose() {
		buffer = null;
		bufferGraphics = null;
		this.baoziImage = null;
		this.baozi2Image = null;
		this.brickImage = null;
		this.dogImage1 = null;
		this.dogImage2 = null;
		this.tiziImage = null;
		this.tizi2Image = null;
		this.fireImage = null;
		System.gc();
	}
}
