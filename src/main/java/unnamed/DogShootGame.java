/*
 * Runs a memory round on a grid of nine positions, three columns by three rows. In phase 0 a car
 * appears at each chosen position in turn and its shot flies off the top of the screen. In phase 1
 * the shots come back up from the bottom in the same order, and the player must move the dog to
 * each shot's position with keys 1 to 9. run drives a fixed-rate loop that updates one phase,
 * calls handleRoundEnd, then drawFrame, while keyPressed on the event thread only changes
 * selectedColumn or the result-screen state. resetRound must run before the loop, because it
 * allocates every per-shot array that run and drawFrame index.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DogShootGame extends GameCanvas {
   private Image backgroundImage;
   private Image carImage;
   private Image bulletImage;
   private Image fastBulletImage;
   private Image dogImage;
   /**
    * Set by run once every phase 1 shot has been caught and the dog animation is back at rest;
    * handleRoundEnd consumes and clears it.
    */
   private boolean roundOver = false;
   /**
    * Set when a phase 1 shot stops at a position other than the dog's; it freezes phase 1 updates
    * and starts the countdown in handleRoundEnd.
    */
   private boolean bulletFired = false;
   /**
    * Loop passes counted since bulletFired was set; the result appears on the sixth pass, so the
    * miss stays on screen briefly first.
    */
   private int fireDelayTicks = 0;
   /**
    * 0 while shots are shown and launched, 1 while the player catches them; resetRound sets 0 and
    * run switches to 1.
    */
   private int phase;
   /**
    * Target length of one loop pass in milliseconds; run sleeps only for whatever remains after
    * updating and drawing.
    */
   private int frameDelay = 50;
   private int shotCount;
   /**
    * Grid position of each shot, read as column = value % 3 and row = value / 3; resetRound keeps
    * the values distinct.
    */
   private int[] shotColumns;
   /**
    * In phase 0 each shot starts at its row top (43 px per row) and rises 25 px a pass; in phase 1
    * it restarts at 128 and rises 5 px a pass.
    */
   private int[] shotY;
   /**
    * Launch counter for each shot: starts at -18 and counts up by one per pass. 0 and 1 draw fixed
    * frames, 2 means in flight, and other values draw the bullet shifted by the value.
    */
   private int[] shotState;
   private int currentShot;
   /**
    * Grid position of the dog, chosen with keys 1 to 9 and compared with shotColumns when each
    * phase 1 shot stops.
    */
   private int selectedColumn;
   /**
    * Dog animation step from 0 to 6; 6 is the resting frame, and a catch sets 0 so run steps it
    * back up one per pass.
    */
   private int dogFrame;
   /**
    * Phase 1 outcome per shot: 0 rising, 1 missed, 2 and up caught, counting passes of the catch
    * animation until past 10.
    */
   private int[] hitState;

   /**
    * Returns whatever screen GameCanvas.currentScreen holds, creating a DogShootGame only when it
    * is null, so a screen already stored there is returned unchanged. The lock is on this class.
    */
   public static synchronized Displayable getInstance() {
      if (GameCanvas.currentScreen == null) {
         GameCanvas.currentScreen = new DogShootGame();
      }

      return GameCanvas.currentScreen;
   }

   /**
    * Loads the five images. An exception from any load is swallowed, which leaves that image and
    * every later one null.
    */
   private DogShootGame() {
      try {
         this.backgroundImage = Image.createImage("/images/game4/background.png");
         this.carImage = Image.createImage("/images/game4/car.png");
         this.bulletImage = Image.createImage("/images/game4/bullet1.png");
         this.fastBulletImage = Image.createImage("/images/game4/bullet4.png");
         this.dogImage = Image.createImage("/images/game4/dog1.png");
      } catch (Exception ignored) {
      }

   }

   /**
    * Renders the current phase into bufferGraphics; run then repaints. Screen positions come from
    * the grid index: x = 43 * (pos % 3), and y = 43 * (pos / 3) in phase 0 or 22 * (pos / 3) in
    * phase 1. For pos 5, phase 0 draws the car at (91, 42).
    */
   private void drawFrame() {
      switch(this.phase) {
      case 0:
         // Phase 0 has no background image, so a flat fill of the 128x128 screen clears the
         // previous frame.
         super.bufferGraphics.setColor(153, 145, 111);
         super.bufferGraphics.fillRect(0, 0, 128, 128);

         for(int i = 0; i < this.shotCount; ++i) {
            super.bufferGraphics.drawImage(this.carImage, 43 * (this.shotColumns[i] % 3) + 21 - 16, 43 * (this.shotColumns[i] / 3) + 21 - 22, 20);

            // Negative states slide the bullet down by shotState px from 29 px below the car's
            // top, so state -18 draws it 11 px below.
            switch(this.shotState[i]) {
            case 0:
               this.drawImageClipped(this.bulletImage, 43 * (this.shotColumns[i] % 3) + 21 - 16 + 6, 43 * (this.shotColumns[i] / 3) + 21 - 22 + 45 - 16, 0, 17, 19, 17);
               break;
            case 1:
               this.drawImageClipped(this.bulletImage, 43 * (this.shotColumns[i] % 3) + 21 - 16 + 6, 43 * (this.shotColumns[i] / 3) + 21 - 22 + 10, 0, 17, 19, 17);
               break;
            case 2:
               this.drawImageClipped(this.bulletImage, 43 * (this.shotColumns[i] % 3) + 21 - 16 + 11, 43 * (this.shotColumns[i] / 3) + 21 - 22 + 10, 19, 21, 10, 14);
               break;
            default:
               this.drawImageClipped(this.bulletImage, 43 * (this.shotColumns[i] % 3) + 21 - 16 + 6, 43 * (this.shotColumns[i] / 3) + 21 - 22 + 45 - 16 + this.shotState[i], 0, 17, 19, 17);
            }
         }

         // Only the shot in flight is drawn at its moving shotY; once currentShot moves past it,
         // it is no longer drawn here.
         if (this.currentShot < this.shotCount && this.shotState[this.currentShot] == 2) {
            this.drawImageClipped(this.bulletImage, 43 * (this.shotColumns[this.currentShot] % 3) + 21 - 16 + 6, this.shotY[this.currentShot], 0, 0, 19, 17);
         }
         break;
      case 1:
         // Phase 1 draws the background first, then the dog at selectedColumn; each frame case
         // uses its own x offset and size arguments.
         super.bufferGraphics.drawImage(this.backgroundImage, 0, 0, 20);
         // Stepping from 0 to 6 shows frames A, B, C, B, B, B, A, so a catch produces one short
         // animation and then the dog rests.
         switch(this.dogFrame) {
         case 0:
         case 6:
            this.drawImageClipped(this.dogImage, 43 * (this.selectedColumn % 3) + 6 + 11 - 18, 22 * (this.selectedColumn / 3) + 5 + 33 - 36, 0, 0, 30, 36);
            break;
         case 1:
         case 3:
         case 4:
         case 5:
            this.drawImageClipped(this.dogImage, 43 * (this.selectedColumn % 3) + 6 + 11 - 11, 22 * (this.selectedColumn / 3) + 5 + 33 - 36, 30, 0, 30, 36);
            break;
         case 2:
            this.drawImageClipped(this.dogImage, 43 * (this.selectedColumn % 3) + 6 + 11 - 29, 22 * (this.selectedColumn / 3) + 5 + 33 - 36, 60, 0, 41, 36);
         }

         // Every shot is drawn according to its hitState. Shots still waiting sit at y 128, just
         // below the screen. A miss (1) uses fastBulletImage, and states 8 and above draw nothing,
         // so a caught shot vanishes after its animation.
         for(int i = 0; i < this.shotCount; ++i) {
            switch(this.hitState[i]) {
            case 0:
            case 2:
            case 3:
               this.drawImageClipped(this.bulletImage, 43 * (this.shotColumns[i] % 3) + 6 + 11 - 9, this.shotY[i], 0, 0, 19, 17);
               break;
            case 1:
               this.drawImageClipped(this.fastBulletImage, 43 * (this.shotColumns[i] % 3) + 6 + 11 - 16, this.shotY[i] + 8, 0, 0, 32, 13);
               break;
            case 4:
            case 5:
            case 6:
            case 7:
               this.drawImageClipped(this.bulletImage, 43 * (this.shotColumns[i] % 3) + 6 + 11 - 12 + 12, this.shotY[i] - 15, 19, 0, 25, 18);
            }
         }
      }

      this.drawStatus();
   }

   /**
    * Prepares a round at the current level. It sets phase 0, derives the shot count from the level
    * (level 1 gives 3, level 6 gives 5), picks distinct random positions, and sets each shot's
    * start y to its row top.
    */
   private void resetRound() {
      this.phase = 0;
      this.roundOver = false;
      this.bulletFired = false;
      this.fireDelayTicks = 0;
      this.currentShot = 0;
      this.shotCount = 3 + super.level / 3;
      // Capped at nine because every shot needs a distinct position, and the duplicate loop below
      // could never finish with more. Past the cap, speed rises instead: frameDelay = 50 -
      // (level-21)*2, so level 30 gives 32 ms, with a floor of 25 from level 34. Below it the
      // delay is 50, also when a new run starts after a fast level.
      this.frameDelay = 50;
      if (this.shotCount > 9) {
         this.frameDelay = 50 - (super.level - 21) * 2;
         if (this.frameDelay < 25) {
            this.frameDelay = 25;
         }

         this.shotCount = 9;
      }

      this.shotColumns = new int[this.shotCount];
      this.shotY = new int[this.shotCount];
      this.shotState = new int[this.shotCount];

      int i;
      for(i = 0; i < this.shotCount; ++i) {
         // -18 gives each shot 20 passes before it reaches the launch state 2, unless the shot
         // before it speeds it up in run.
         this.shotState[i] = -18;
      }

      this.dogFrame = 0;
      this.selectedColumn = 0;
      this.hitState = new int[this.shotCount];

      for(i = 0; i < this.shotCount; ++i) {
         this.hitState[i] = 0;
      }

      // every shot gets its own one of the nine positions
      this.shotColumns[0] = GameCanvas.randomInt(9);
      i = 1;

      // Each new position is redrawn until it differs from all earlier ones, so later shots take
      // more tries; the ninth shot has only one free position left.
      while(i < this.shotCount) {
         boolean duplicate;
         do {
            this.shotColumns[i] = GameCanvas.randomInt(9);
            duplicate = false;

            for(int j = 0; j < i; ++j) {
               if (this.shotColumns[i] == this.shotColumns[j]) {
                  duplicate = true;
                  break;
               }
            }
         } while(duplicate);

         ++i;
      }

      // The start y is the top of the shot's grid row, 0, 43 or 86, which is where phase 0
      // launches it from.
      for(int j = 0; j < this.shotCount; ++j) {
         this.shotY[j] = 43 * (this.shotColumns[j] / 3);
      }

   }

   /**
    * Sets the level and score slots for a new game, then builds the first round. Slot i pairs with
    * score id 26 + i. ended and finished are set to true so that keyPressed accepts input.
    */
   private void setupGame() {
      // With mixedMode set, a nonzero level carries over. Only level 0 starts fresh: it loads
      // slot counts from score ids 26 to 30 and zeroes all five values.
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
            // advancedStart starts play at level 25 instead of 1.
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

         // Outside mixedMode only slots 1 and 4 are reloaded and zeroed; these are the slots
         // advanceLevel raises and onUpdate passes to raiseSkill.
         MenuCanvas.slotCounts[1] = HighScoreStore.getScore(27);
         MenuCanvas.slotCounts[4] = HighScoreStore.getScore(30);
         MenuCanvas.slotValues[1] = 0;
         MenuCanvas.slotValues[4] = 0;
      }

      super.resultShown = false;
      super.paused = false;
      super.ended = true;
      super.finished = true;
      this.resetRound();
   }

   /**
    * Game loop on its own thread. It starts a new game, then each pass updates one phase, handles
    * the round end, draws, and sleeps to fill frameDelay. running is checked again after
    * handleRoundEnd, so a game stopped there draws no further frame.
    */
   public final void run() {
      this.setupGame();

      super.running = true;
      while (super.running) {
         // While paused, the loop goes straight back to the check without sleeping.
         if (super.paused) {
            continue;
         }

         long startTime = System.currentTimeMillis();
         switch(this.phase) {
         case 0:
            // States below 2 are the countdown before launch; at 2 the shot flies up 25 px a pass.
            if (this.shotState[this.currentShot] < 2) {
               ++this.shotState[this.currentShot];
               if (super.level >= 1) {
                  // Once the current shot's state passes max(-10, 1 - level/4), the next shot's
                  // countdown also advances, so launches overlap more as the level rises. At level
                  // 1 this waits for state 2, at level 8 for state 0, and from level 44 state -9
                  // is enough.
                  if (this.currentShot < this.shotCount - 1 && this.shotState[this.currentShot] > (1 - super.level / 4 < -10 ? -10 : 1 - super.level / 4)) {
                     ++this.shotState[this.currentShot + 1];
                  }
               }
            } else {
               this.shotY[this.currentShot] -= 25;
               if (super.level >= 1) {
                  if (this.currentShot < this.shotCount - 1 && this.shotState[this.currentShot] > (1 - super.level / 4 < -10 ? -10 : 1 - super.level / 4)) {
                     ++this.shotState[this.currentShot + 1];
                  }
               }

               // A shot counts as gone once its y is below -17; only then does the next shot take
               // over.
               if (this.shotY[this.currentShot] < -17) {
                  ++this.currentShot;
               }
            }

            // After the last shot, phase 1 begins: every shot restarts at y 128 with hitState 0,
            // and dogFrame 6 shows the resting dog.
            if (this.currentShot >= this.shotCount) {
               this.phase = 1;
               this.dogFrame = 6;
               this.currentShot = 0;

               for(int i = 0; i < this.shotCount; ++i) {
                  this.shotY[i] = 128;
                  this.hitState[i] = 0;
               }
            }
            break;
         case 1:
            if (this.dogFrame < 6) {
               ++this.dogFrame;
            }

            // Nothing moves while a miss is waiting for handleRoundEnd to show the result.
            if (!this.bulletFired) {
               // A caught shot counts from 2 up to 11, nine passes, before the next shot starts
               // rising.
               if (this.hitState[this.currentShot] >= 2) {
                  ++this.hitState[this.currentShot];
                  if (this.hitState[this.currentShot] > 10) {
                     ++this.currentShot;
                  }
               } else if (this.hitState[this.currentShot] == 1) {
                  ++this.currentShot;
               } else if (this.hitState[this.currentShot] == 0) {
                  // A rising shot stops at 22 * row + 21, where row is its grid row, and the dog's
                  // position then decides between catch and miss. For position 7 (row 2) the stop
                  // is y 65.
                  this.shotY[this.currentShot] -= 5;
                  if (this.shotY[this.currentShot] <= 22 * (this.shotColumns[this.currentShot] / 3) + 5 + 33 - 17) {
                     this.shotY[this.currentShot] = 22 * (this.shotColumns[this.currentShot] / 3) + 5 + 33 - 17;
                     if (this.selectedColumn == this.shotColumns[this.currentShot]) {
                        this.hitState[this.currentShot] = 2;
                        this.dogFrame = 0;
                     } else {
                        this.hitState[this.currentShot] = 1;
                        this.bulletFired = true;
                     }
                  }
               }

               // After the last shot, currentShot steps back to the last index so the array reads
               // above stay in range on later passes; the round ends only once dogFrame is back at
               // 6.
               if (this.currentShot >= this.shotCount) {
                  --this.currentShot;
                  if (this.dogFrame >= 6) {
                     this.roundOver = true;
                  }
               }
            }
            break;
         }

         this.handleRoundEnd();
         if (!super.running) {
            return;
         }

         this.drawFrame();
         this.repaint();
         this.serviceRepaints();
         long elapsed = System.currentTimeMillis() - startTime;
         try {
            if (elapsed < this.frameDelay) {
               Thread.sleep(this.frameDelay - elapsed);
            }
         } catch (InterruptedException ignored) {
         }
      }

   }

   /**
    * Called once per loop pass after the update. A cleared round moves on through nextLevel in
    * mixedMode or advanceLevel otherwise. A miss waits six passes, then shows result 4.
    */
   private void handleRoundEnd() {
      if (this.roundOver) {
         this.roundOver = false;
         if (MenuCanvas.mixedMode) {
            this.nextLevel();
         } else {
            this.advanceLevel();
         }

      } else {
         if (this.bulletFired) {
            ++this.fireDelayTicks;
            if (this.fireDelayTicks > 5) {
               this.bulletFired = false;
               this.fireDelayTicks = 0;
               this.showResult(4);
            }
         }

      }
   }

   /**
    * Key handler on the event thread. While paused, every key goes to handleKey. Otherwise keys
    * are ignored until finished is set, and advanceLevel clears finished while the next round
    * loads.
    */
   public final void keyPressed(int keyCode) {
      if (super.paused) {
         this.handleKey(keyCode);
      } else {
         if (!super.finished) {
            return;
         }

         handled: {
            // The soft keys -6 and -7 and '*' go to the timer-stop branch unless the result
            // screen is up. '#' is ignored during play.
            if (keyCode != -7 && keyCode != -6 && keyCode != Canvas.KEY_STAR || super.resultShown) {
               if (keyCode == Canvas.KEY_POUND && !super.resultShown) {
                  return;
               }

               if (super.resultShown) {
                  // On the result screen, -7, '#' or '0' leave. -6 or FIRE
                  // restarts, but only once the game loop has stopped.
                  if (keyCode == -7 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM0) {
                     ((MenuCanvas)MenuCanvas.getInstance()).restoreScreen(this);
                     break handled;
                  }

                  if (keyCode == -6 || this.getGameAction(keyCode) == Canvas.FIRE) {
                     super.resultShown = false;
                     super.finished = false;
                     if (!super.running) {
                        // With mixedMode, this screen is disposed and the next one comes from
                        // createLevel(0). Otherwise this canvas resets and starts a new loop
                        // thread.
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

               // Position keys count only while the loop runs, so after the game has stopped, a
               // key changes nothing further.
               if (!super.running) {
                  return;
               }

               // number keys 1..9 pick one of the nine positions
               switch(keyCode) {
               case Canvas.KEY_NUM1:
                  this.selectedColumn = 0;
                  return;
               case Canvas.KEY_NUM2:
                  this.selectedColumn = 1;
                  return;
               case Canvas.KEY_NUM3:
                  this.selectedColumn = 2;
                  return;
               case Canvas.KEY_NUM4:
                  this.selectedColumn = 3;
                  return;
               case Canvas.KEY_NUM5:
                  this.selectedColumn = 4;
                  return;
               case Canvas.KEY_NUM6:
                  this.selectedColumn = 5;
                  return;
               case Canvas.KEY_NUM7:
                  this.selectedColumn = 6;
                  return;
               case Canvas.KEY_NUM8:
                  this.selectedColumn = 7;
                  return;
               case Canvas.KEY_NUM9:
                  this.selectedColumn = 8;
                  return;
               default:
                  return;
               }
            }

            // Reached only for -6, -7 or '*' during play; the timer stops only when ended is set
            // and the game is not paused.
            if (super.ended && !super.paused) {
               this.stopTimer();
               this.repaint();
            }
         }

      }
   }

   /**
    * Records a new best level and raises skills: all five slots in mixedMode, otherwise only slots
    * 1 and 4.
    */
   public final void onUpdate() {
      if (MenuCanvas.mixedMode) {
         // Stores the level only when it beats MenuCanvas.currentValue: under id 5 with
         // mixedMode, under id 4 otherwise.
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
            HighScoreStore.recordScore(4, super.level, "game4");
         }

         this.raiseSkill(1);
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
      this.backgroundImage = null;
      this.carImage = null;
      this.bulletImage = null;
      this.fastBulletImage = null;
      this.dogImage = null;
      System.gc();
   }

   /**
    * Clearing finished blocks keys while showLoading(500) runs and the next round is built. Slots
    * 1 and 4 each gain 10 + level*level/10, capped at 300; for example, level 5 adds 12 and level
    * 20 adds 50.
    */
   private void advanceLevel() {
      super.finished = false;
      this.showLoading(500);
      int value = MenuCanvas.slotValues[1] + (10 + super.level * super.level / 10);
      if (value < 300) {
         MenuCanvas.slotValues[1] = value;
      } else {
         MenuCanvas.slotValues[1] = 300;
      }

      value = MenuCanvas.slotValues[4] + (10 + super.level * super.level / 10);
      if (value < 300) {
         MenuCanvas.slotValues[4] = value;
      } else {
         MenuCanvas.slotValues[4] = 300;
      }

      ++super.level;
      this.resetRound();
      super.finished = true;
   }
}
