/*
 * Runs a level with three ladder columns, 48 px apart, in which randomly placed cells are marked
 * in rungGrid. The view first scrolls from the bottom of the level to the top; then the player
 * picks a column with LEFT and RIGHT and drops with FIRE. While falling, each row the player
 * reaches has its cell in the player's column switched from 1 to 2 and pushed down. Landing below
 * the level wins only in targetColumn, the column whose cell count the other two are derived from;
 * any other column shows result 1. run drives a 50 ms loop, drawFrame renders from the shared
 * fields, and keyPressed only moves the player or starts the fall.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LadderGame extends GameCanvas {
   private Image steamedBunImage;
   private Image brickImage;
   private Image dogFrameOne;
   private Image dogFrameTwo;
   private Image dogFrameThree;
   private Image ladderImage;
   /**
    * A 128x63 off-screen tile of bricks and ladders, painted once in the constructor; drawFrame
    * repeats it down the level every 63 px.
    */
   private Image wallBuffer;
   private Graphics wallGraphics;
   /**
    * Stays 0, since resetLevel sets it and nothing changes it; only the sky fill subtracts it.
    */
   private int scrollX;
   /**
    * Level y shown at the top of the 128 px screen, ranging from 0 (the level top) to levelHeight
    * - 128.
    */
   private int scrollY;
   /**
    * Total level height: 100 px plus 30 px per row.
    */
   private int levelHeight;
   /**
    * Height of the black bars over the top and bottom of the screen; set from the level and shrunk
    * after the scroll.
    */
   private int blackBorder;
   /**
    * Pixels per pass for the opening scroll; the fall moves scrollSpeed + 2 per pass.
    */
   private int scrollSpeed;
   private int playerColumn;
   private int targetColumn;
   /**
    * True from FIRE until the level ends. While it is set, drawFrame draws targetColumn's cells
    * with dogFrameOne, which reveals that column.
    */
   private boolean jumping;
   /**
    * True from resetLevel until the scroll and the border shrink have both finished; keys are
    * ignored while it is set.
    */
   private boolean scrolling;
   private int playerX;
   private int playerY;
   /**
    * rungGrid[row][col] is 0 for empty, 1 for placed, and 2 for passed by the falling player; row
    * 0 is the bottom row.
    */
   public int[][] rungGrid;
   /**
    * Animation frame per cell, 0 or 1. It starts at random and toggles only for cells at 1; for
    * cells at 2 it also shifts the drawn x by 14 px.
    */
   public int[][] rungFrames;
   /**
    * Pixels all rows have moved up, raised by 2 on every fourth pass during the scroll while
    * scrollY < 128.
    */
   public int rungOffset;
   /**
    * Drawn y of cells at state 2. It starts at levelHeight - row*30 - 29 and is pushed down while
    * the player falls past.
    */
   public int[] rowY;
   public int rowCount;
   /**
    * Grows by 50 per loop pass, so % 200 == 0 selects every fourth pass, the very first pass
    * included.
    */
   public int elapsedTicks;

   /**
    * Returns whatever screen GameCanvas.currentScreen holds, creating a LadderGame only when it is
    * null; the lock is on this class.
    */
   public static synchronized Displayable getInstance() {
      if (GameCanvas.currentScreen == null) {
         GameCanvas.currentScreen = new LadderGame();
      }

      return GameCanvas.currentScreen;
   }

   /**
    * Sets the start values, loads the images and paints the wall tile once. An exception from any
    * image load skips everything after it, including the tile.
    */
   private LadderGame() {
      this.levelHeight = 128;
      this.blackBorder = 0;
      this.scrollSpeed = 0;
      this.playerColumn = 0;
      this.targetColumn = 0;
      this.jumping = false;
      this.scrolling = false;
      this.rungOffset = 0;
      this.rowCount = 0;
      this.elapsedTicks = 0;

      try {
         this.steamedBunImage = Image.createImage("/images/ladder/baozi.png");
         this.brickImage = Image.createImage("/images/ladder/brick.png");
         this.dogFrameOne = Image.createImage("/images/ladder/gou1.png");
         this.dogFrameTwo = Image.createImage("/images/ladder/gou2.png");
         this.dogFrameThree = Image.createImage("/images/ladder/gou3.png");
         this.ladderImage = Image.createImage("/images/ladder/tizi.png");

         try {
            // If the off-screen image cannot be created, wallGraphics stays null; the first
            // setClip below then throws, and the outer catch absorbs it, so no tile is painted.
            this.wallBuffer = Image.createImage(128, 63);
            this.wallGraphics = this.wallBuffer.getGraphics();
         } catch (Exception ignored) {
         }

         // bricks in alternating rows are shifted by half a brick
         int shift = 0;

         // Nine brick rows of 7 px fill the 63 px tile. shift runs 1, 0, 1, and so on, so the
         // first row starts at x -8 and the next at x 0.
         for(int y = 0; y < 63; y += 7) {
            shift = (shift + 1) % 2;
            int start = -shift * 8;

            for(int x = start; x < 128; x += 16) {
               // The clip limits each draw to one 16x7 cell, so only that top-left part of the
               // brick image shows.
               this.wallGraphics.setClip(x, y, 16, 7);
               this.wallGraphics.drawImage(this.brickImage, x - 0, y - 0, 0);
            }
         }

         // One ladder sprite per column, every 48 px from x=2, in rows 9 px tall. Drawing at y-1
         // with the clip at y cuts off the sprite's top pixel row.
         for(int y = 0; y < 63; y += 9) {
            for(int x = 2; x < 128; x += 48) {
               this.wallGraphics.setClip(x, y, 29, 9);
               this.wallGraphics.drawImage(this.ladderImage, x - 0, y - 1, 0);
            }
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Draws back to front into bufferGraphics: sky and ground, wall tiles, grid cells, the figure
    * at the top, the player, then the black bars and status. Level y values become screen y by
    * subtracting scrollY.
    */
   private void drawFrame() {
      super.bufferGraphics.setColor(169, 215, 250);
      super.bufferGraphics.fillRect(0 - this.scrollX, 0 - this.scrollY, 128, 56);
      // The ground strip at level y 42 to 55 is visible only while scrollY < 56; each 48 px step
      // draws two brick rows, the lower one offset by half a brick.
      if (this.scrollY < 56) {
         int top = 42 - this.scrollY;

         for(int x = 0; x < 128; x += 48) {
            this.drawImageClipped(this.brickImage, x, top, 0, 0, 16, 7);
            this.drawImageClipped(this.brickImage, x + 16, top, 0, 0, 17, 7);
            this.drawImageClipped(this.brickImage, x, top + 7, 0, 7, 8, 7);
            this.drawImageClipped(this.brickImage, x + 8, top + 7, 0, 0, 16, 7);
            this.drawImageClipped(this.brickImage, x + 8 + 16, top + 7, 0, 7, 9, 7);
         }
      }

      // The tile repeats every 63 px from level y 56 down to levelHeight; level 1, with height
      // 220, needs three copies, at 56, 119 and 182.
      for(int y = 56 - this.scrollY; y < this.levelHeight - this.scrollY; y += 63) {
         super.bufferGraphics.drawImage(this.wallBuffer, 0, y, 20);
      }

      for(int row = 0; row < this.rowCount; ++row) {
         for(int col = 0; col < 3; ++col) {
            // Cells at 1 are drawn at the row's fixed y minus rungOffset, while cells at 2 use
            // rowY so they follow the push from the fall.
            if (this.rungGrid[row][col] == 1) {
               if (col == this.targetColumn && this.jumping) {
                  this.drawImageClipped(this.dogFrameOne, 7 + col * 48, this.levelHeight - row * 30 - 29 - this.rungOffset - this.scrollY, 4 + this.rungFrames[row][col] * 18, 28, 18, 29);
               } else {
                  this.drawImageClipped(this.dogFrameTwo, 7 + col * 48, this.levelHeight - row * 30 - 29 - this.rungOffset - this.scrollY, 4 + this.rungFrames[row][col] * 18, 28, 18, 29);
               }
            } else if (this.rungGrid[row][col] == 2) {
               if (col == this.targetColumn && this.jumping) {
                  this.drawImageClipped(this.dogFrameOne, col * 48 + this.rungFrames[row][col] * 14, this.rowY[row] - this.rungOffset - this.scrollY, 0 + this.rungFrames[row][col] * 22, 0, 22, 28);
               } else {
                  this.drawImageClipped(this.dogFrameTwo, col * 48 + this.rungFrames[row][col] * 14, this.rowY[row] - this.rungOffset - this.scrollY, 0 + this.rungFrames[row][col] * 22, 0, 22, 28);
               }
            }
         }
      }

      // The figure at level y 26 is drawn only while scrollY < 42; it uses a different part of
      // dogFrameThree while jumping.
      if (this.scrollY < 42) {
         if (this.jumping) {
            this.drawImageClipped(this.dogFrameThree, 8 + this.playerColumn * 48, 26 - this.scrollY, 0, 0, 16, 16);
         } else {
            this.drawImageClipped(this.dogFrameThree, 8 + this.playerColumn * 48, 26 - this.scrollY, 16, 0, 19, 16);
         }
      }

      // playerX is recomputed from playerColumn every frame, so a column change shows on the next
      // draw.
      this.playerX = 4 + this.playerColumn * 48;
      super.bufferGraphics.drawImage(this.steamedBunImage, this.playerX, this.playerY - this.scrollY, 20);
      super.bufferGraphics.setColor(0);
      // The bars cover blackBorder px at both the top and the bottom; at 0 the fills are empty.
      super.bufferGraphics.fillRect(0, 0, 128, this.blackBorder);
      super.bufferGraphics.fillRect(0, 128 - this.blackBorder, 128, this.blackBorder);
      this.drawStatus();
   }

   /**
    * Builds a level from super.level: rows = level/3 + 4 up to 20, height 100 + 30 per row, scroll
    * speed 3 + level/5 up to 13, and a border of 10 + level up to 40 above level 10. Level 15
    * gives 9 rows, height 370, speed 6 and border 25.
    */
   private void resetLevel() {
      this.rowCount = super.level / 3 + 4;
      if (this.rowCount > 20) {
         this.rowCount = 20;
      }

      this.levelHeight = 100 + this.rowCount * 30;
      this.scrollSpeed = 3 + super.level / 5;
      if (this.scrollSpeed > 13) {
         this.scrollSpeed = 13;
      }

      this.scrollX = 0;
      // The view starts at the bottom of the level, and run scrolls it up to 0.
      this.scrollY = this.levelHeight - 128;
      if (super.level > 10) {
         this.blackBorder = 10 + super.level;
         if (this.blackBorder > 40) {
            this.blackBorder = 40;
         }
      } else {
         this.blackBorder = 0;
      }

      this.playerX = 4 + this.playerColumn * 48;
      // Start y 16 is above every row, since the highest row's top works out to 101 for any row
      // count.
      this.playerY = 16;
      this.jumping = false;
      this.scrolling = true;
      this.rungOffset = 0;
      this.rungGrid = new int[this.rowCount][3];
      this.rungFrames = new int[this.rowCount][3];
      this.rowY = new int[this.rowCount];

      int[] rungCounts = new int[3];
      for(int row = 0; row < this.rowCount; ++row) {
         this.rowY[row] = this.levelHeight - row * 30 - 29;

         for(int col = 0; col < 3; ++col) {
            this.rungGrid[row][col] = 0;
            this.rungFrames[row][col] = GameCanvas.randomInt(2);
         }
      }

      // targetColumn gets rowCount - randomInt(rowCount - 5) cells when there are more than 5
      // rows, otherwise rowCount - 1.
      this.targetColumn = GameCanvas.randomInt(3);
      if (this.rowCount > 5) {
         rungCounts[this.targetColumn] = this.rowCount - GameCanvas.randomInt(this.rowCount - 5);
      } else {
         rungCounts[this.targetColumn] = this.rowCount - 1;
      }

      // The other two columns take the target's count lowered by 3 and raised by randomInt(3), or
      // from level 20 lowered by 2 and raised by randomInt(2); levels below 10 and 10 to 19 use
      // the same spread.
      if (super.level < 10) {
         rungCounts[(this.targetColumn + 1) % 3] = rungCounts[this.targetColumn] - 3 + GameCanvas.randomInt(3);
         rungCounts[(this.targetColumn + 2) % 3] = rungCounts[this.targetColumn] - 3 + GameCanvas.randomInt(3);
      } else if (super.level < 20) {
         rungCounts[(this.targetColumn + 1) % 3] = rungCounts[this.targetColumn] - 3 + GameCanvas.randomInt(3);
         rungCounts[(this.targetColumn + 2) % 3] = rungCounts[this.targetColumn] - 3 + GameCanvas.randomInt(3);
      } else {
         rungCounts[(this.targetColumn + 1) % 3] = rungCounts[this.targetColumn] - 2 + GameCanvas.randomInt(2);
         rungCounts[(this.targetColumn + 2) % 3] = rungCounts[this.targetColumn] - 2 + GameCanvas.randomInt(2);
      }

      // A column never gets fewer than one cell.
      if (rungCounts[(this.targetColumn + 1) % 3] <= 0) {
         rungCounts[(this.targetColumn + 1) % 3] = 1;
      }

      if (rungCounts[(this.targetColumn + 2) % 3] <= 0) {
         rungCounts[(this.targetColumn + 2) % 3] = 1;
      }

      // Every column's count must be at most rowCount, or placeRung finds no empty row and loops
      // forever.
      for(int col = 0; col < 3; ++col) {
         for(int n = 0; n < rungCounts[col]; ++n) {
            this.placeRung(col);
         }
      }

      // Each level begins with the player at the middle column.
      this.playerColumn = 1;
      this.elapsedTicks = 0;
   }

   // marks a random still empty row of the given column
   private void placeRung(int column) {
      int row;
      do {
         row = GameCanvas.randomInt(this.rowCount);
      } while(this.rungGrid[row][column] != 0);

      this.rungGrid[row][column] = 1;
   }

   /**
    * In mixedMode a nonzero level carries over, and level 0 reloads all five slot counts from
    * score ids 26 to 30 and zeroes their values. Otherwise play restarts at level 1, or 25 with
    * advancedStart, and only slots 3 and 4 (ids 29 and 30) are reset. resetLevel then builds the
    * first level.
    */
   private void setupGame() {
      if (MenuCanvas.mixedMode) {
         if (super.level == 0) {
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
               super.level = 1;
            } else {
               super.level = 25;
            }
         }
      } else {
         if (!MenuCanvas.advancedStart) {
            super.level = 1;
         } else {
            super.level = 25;
         }

         MenuCanvas.slotCounts[3] = HighScoreStore.getScore(29);
         MenuCanvas.slotCounts[4] = HighScoreStore.getScore(30);
         MenuCanvas.slotValues[3] = 0;
         MenuCanvas.slotValues[4] = 0;
      }

      super.resultShown = false;
      super.paused = false;
      super.ended = true;
      super.finished = true;
      this.resetLevel();
   }

   /**
    * Loop thread: each pass of about 50 ms advances the scroll or the fall, checks for landing,
    * draws, and sleeps out the rest of the pass. The loop leaves before drawing once running is
    * cleared.
    */
   public final void run() {
      this.setupGame();
      super.running = true;

      while(super.running) {
         if (!super.paused) {
            long startTime = System.currentTimeMillis();
            if (this.scrolling) {
               // The view first moves up by scrollSpeed until it clamps at 0, then the bars shrink
               // by 3 px a pass; only after that does scrolling end and keys start to work. For
               // level 15, a border of 25 needs 9 passes to shrink.
               if (this.scrollY > 0) {
                  this.scrollY -= this.scrollSpeed;
                  if (this.scrollY < 0) {
                     this.scrollY = 0;
                  }
               } else {
                  this.blackBorder -= 3;
                  if (this.blackBorder <= 0) {
                     this.blackBorder = 0;
                     this.scrolling = false;
                  }
               }

               // On every fourth pass, placed cells swap animation frame, and while scrollY < 128
               // all rows rise 2 px through rungOffset.
               if (this.elapsedTicks % 200 == 0) {
                  int row = 0;

                  while(true) {
                     if (row >= this.rowCount) {
                        if (this.scrollY < 128) {
                           this.rungOffset += 2;
                        }
                        break;
                     }

                     for(int col = 0; col < 3; ++col) {
                        if (this.rungGrid[row][col] == 1) {
                           this.rungFrames[row][col] = (this.rungFrames[row][col] + 1) % 2;
                        }
                     }

                     ++row;
                  }
               }
            }

            // The player drops scrollSpeed + 2 px per pass, and the view follows so that the
            // player sits 64 px below the screen top, clamped to the level.
            if (this.jumping) {
               this.playerY += this.scrollSpeed + 2;
               this.scrollY = this.playerY - 64;
               if (this.scrollY < 0) {
                  this.scrollY = 0;
               }

               if (this.scrollY > this.levelHeight - 128) {
                  this.scrollY = this.levelHeight - 128;
               }

               // In the player's column, each row whose top the player has reached is marked 2,
               // and its rowY is pushed down by scrollSpeed + 7 per pass, so passed cells sink 5
               // px a pass faster than the player.
               for(int row = this.rowCount - 1; row >= 0; --row) {
                  if (this.playerY >= this.levelHeight - row * 30 - 29 - this.rungOffset) {
                     if (this.rungGrid[row][this.playerColumn] == 1) {
                        this.rungGrid[row][this.playerColumn] = 2;
                     }

                     if (this.rungGrid[row][this.playerColumn] == 2) {
                        this.rowY[row] += this.scrollSpeed + 7;
                     }
                  }
               }

               // Landing counts 20 px below the level bottom. On level 1 (height 220, fall 5 px
               // per pass from y 6) it takes 47 passes.
               if (this.playerY > this.levelHeight + 20) {
                  if (this.playerColumn == this.targetColumn) {
                     if (MenuCanvas.mixedMode) {
                        // With mixedMode, the next game takes over and this loop exits at once.
                        this.nextLevel();
                        return;
                     }

                     this.advanceLevel();
                  } else {
                     this.showResult(1);
                  }

                  if (!super.running) {
                     return;
                  }
               }
            }

            if (!super.running) {
               return;
            }

            this.drawFrame();
            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - startTime;
            try {
               if (elapsed < 50L) {
                  Thread.sleep(50L - elapsed);
               }
            } catch (InterruptedException ignored) {
            }

            // The counter adds a fixed 50 per pass, not the measured time.
            this.elapsedTicks += 50;
         }
      }

   }

   /**
    * While paused, keys go to handleKey; otherwise nothing is read until finished is set. On the
    * result screen, -7, '#' or '0' return to the menu. -6 or FIRE start again once the loop has
    * ended: a new screen from createLevel(0) in mixedMode, or else a reset and a new loop thread.
    */
   public final void keyPressed(int keyCode) {
      if (super.paused) {
         this.handleKey(keyCode);
      } else {
         if (!super.finished) {
            return;
         }

         handled: {
            if (keyCode != -7 && keyCode != -6 && keyCode != Canvas.KEY_STAR || super.resultShown) {
               if (keyCode == Canvas.KEY_POUND && !super.resultShown) {
                  return;
               }

               if (super.resultShown) {
                  if (keyCode == -7 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM0) {
                     ((MenuCanvas)MenuCanvas.getInstance()).restoreScreen(this);
                     break handled;
                  }

                  if (keyCode == -6 || this.getGameAction(keyCode) == Canvas.FIRE) {
                     super.resultShown = false;
                     super.finished = false;
                     if (!super.running) {
                        if (MenuCanvas.mixedMode) {
                           this.dispose();
                           Displayable nextScreen = this.createLevel(0);
                           Display.getDisplay(QDogMIDlet.instance).setCurrent(nextScreen);
                        } else {
                           this.reset();
                           super.thread = new Thread(this);
                           super.thread.start();
                        }
                     }
                  }
               }

               if (!super.running) {
                  return;
               }

               // LEFT and RIGHT wrap around the three columns, so LEFT from column 0 goes to 2.
               // FIRE starts the fall 10 px higher. None of these apply during the scroll or a
               // fall.
               if (!this.jumping && !this.scrolling) {
                  switch(this.getGameAction(keyCode)) {
                  case Canvas.LEFT:
                     this.playerColumn = (this.playerColumn + 2) % 3;
                     break;
                  case Canvas.RIGHT:
                     this.playerColumn = (this.playerColumn + 1) % 3;
                     break;
                  case Canvas.FIRE:
                     this.jumping = true;
                     this.playerY -= 10;
                     break;
                  default:
                     break;
                  }

                  return;
               }
               // Any key during the scroll or a fall ends here and does not reach the timer
               // branch.
               break handled;
            }

            // Only -6, -7 and '*' pressed during play get here; the timer stops only when ended is
            // set.
            if (super.ended && !super.paused) {
               this.stopTimer();
               this.repaint();
            }
         }

      }
   }

   /**
    * Records a new best level and raises skills: all five slots in mixedMode, otherwise slots 3
    * and 4, the pair this game fills.
    */
   public final void onUpdate() {
      if (MenuCanvas.mixedMode) {
         // Stores the level only when it beats MenuCanvas.currentValue: under id 5 with
         // mixedMode, under id 1 otherwise.
         if (super.level > MenuCanvas.currentValue) {
            MenuCanvas.currentValue = super.level;
            HighScoreStore.recordScore(5, super.level, "Mixed");
         }

         for(int i = 0; i < 5; ++i) {
            this.raiseSkill(i);
         }
      } else {
         if (super.level > MenuCanvas.currentValue) {
            MenuCanvas.currentValue = super.level;
            HighScoreStore.recordScore(1, super.level, "game1");
         }

         this.raiseSkill(3);
         this.raiseSkill(4);
      }

   }

   /**
    * Drops the buffer and image references so they can be collected; System.gc only requests a
    * collection.
    */
   public final void onDispose() {
      super.buffer = null;
      super.bufferGraphics = null;
      this.steamedBunImage = null;
      this.brickImage = null;
      this.dogFrameOne = null;
      this.dogFrameTwo = null;
      this.dogFrameThree = null;
      this.ladderImage = null;
      System.gc();
   }

   /**
    * Clearing finished blocks keys while showLoading(500) runs and the next level is built. Slots
    * 3 and 4 each gain 10 + level*level/10, capped at 300 (level 10 adds 20), then the level goes
    * up by one.
    */
   private void advanceLevel() {
      super.finished = false;
      this.showLoading(500);
      int value = MenuCanvas.slotValues[3] + (10 + super.level * super.level / 10);
      if (value < 300) {
         MenuCanvas.slotValues[3] = value;
      } else {
         MenuCanvas.slotValues[3] = 300;
      }

      value = MenuCanvas.slotValues[4] + (10 + super.level * super.level / 10);
      if (value < 300) {
         MenuCanvas.slotValues[4] = value;
      } else {
         MenuCanvas.slotValues[4] = 300;
      }

      ++super.level;
      this.resetLevel();
      super.finished = true;
   }
}
