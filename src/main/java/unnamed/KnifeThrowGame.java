/*
 * Runs a level-based game in which a log on two wheels slides between x 18 and x 65 while the
 * player drops a knife, drawn as a bird on a string, from x 78 onto it. run drives a 50 ms frame
 * loop: move the log, step the knife, call updateState, then draw with drawScene. Each hit deepens
 * one 6-pixel slice in cuts, and a slice reaching maxDepth splits the log. About ten frames after
 * a split, updateState calls advanceLevel, or nextLevel in mixed mode. If the log completes
 * targetPasses passes unsplit, bonusPending is set, the dong image is drawn and showResult(3) is
 * called each frame. Level progress is kept in MenuCanvas slots and HighScoreStore.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class KnifeThrowGame extends GameCanvas {
    private Image backgroundImage;
    private Image wheelImage;
    private Image woodImage;
    private Image dongImage;
    private Image cleftImage;
    private Image birdImage;
    private int knifeX;
    private int knifeY;
    /**
     * 0 means the knife rests and can be thrown, 6 means falling 15 pixels a frame, 1 means rising
     * 15 a frame.
     */
    private int throwState;
    private int knifeRestY;
    /**
     * Every assignment in this class sets this to 0, so a hit adds damageStep * 3 / 3, the full
     * step.
     */
    private int fatigue;
    /**
     * Pixel offset inside the log where it split, at the centre of the hit slice: slice 6 gives 6
     * * 6 + 3 = 39.
     */
    private int hitOffset;
    private boolean split;
    private int logX;
    private int logY;
    private int splitLeftX;
    private int splitRightX;
    private int minX;
    private int direction;
    private int speed;
    private int logWidth;
    private int frame;
    /**
     * Counts bounces off the left limit; reaching targetPasses without a split sends updateState
     * into the bonusPending state.
     */
    private int passCount;
    private int targetPasses;
    /**
     * Cut depth per slice of sliceWidth pixels, 75 / 6 = 12 slices.
     */
    private int[] cuts;
    private int maxDepth;
    private int damageStep;
    private int sliceWidth;
    private boolean stageEnd;
    private boolean bonusPending;
    private int elapsed;
    private int knivesLeft;
    private int bonusFrames;
    private int splitFrames;

    /**
     * Reuses the screen held in GameCanvas.currentScreen and only builds a new game when that is
     * null.
     */
    public static synchronized Displayable getInstance() {
        if (GameCanvas.currentScreen == null) {
            GameCanvas.currentScreen = new KnifeThrowGame();
        }

        return GameCanvas.currentScreen;
    }

    private KnifeThrowGame() {
        fatigue = 0;
        minX = 18;
        logWidth = 75;
        frame = 0;
        maxDepth = 17;
        sliceWidth = 6;
        stageEnd = false;
        bonusPending = false;
        elapsed = 0;
        bonusFrames = 0;
        splitFrames = 0;

        // An image that fails to load is ignored and leaves its field null.
        try {
            backgroundImage = Image.createImage("/images/game/background.png");
            wheelImage = Image.createImage("/images/game/wheel.png");
            woodImage = Image.createImage("/images/game/wood.png");
            dongImage = Image.createImage("/images/game/dong.png");
            birdImage = Image.createImage("/images/game/bird.png");
            cleftImage = Image.createImage("/images/game/cleft.png");
        } catch (Exception ignored) {
        }

    }

    private void drawScene() {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        super.bufferGraphics.drawImage(this.backgroundImage, 0, 0, 20);
        if (this.bonusPending) {
            super.bufferGraphics.drawImage(this.dongImage, 8, 73, 20);
        }

        int i;
        if (!this.split) {
            this.drawImageClipped(this.woodImage, this.logX, this.logY, 0, 0, 39, 17);
            // Right part of the wood image, source x 39 and width 36; with logWidth 75 it lands at
            // logX + 39, so the two parts join.
            this.drawImageClipped(this.woodImage, this.logX + 39 - (75 - this.logWidth), this.logY, 39, 0, 36, 17);

            for (i = 0; i < this.logWidth / this.sliceWidth; ++i) {
                if (this.cuts[i] > 0) {
                    // Cleft height scales with depth: cuts 9 of maxDepth 18 draws 17 * 9 / 18 = 8
                    // pixels.
                    this.drawImageClipped(this.cleftImage, this.logX + i * this.sliceWidth, this.logY, 0, 0, 6, 17 * this.cuts[i] / this.maxDepth);
                }
            }
        } else {
            this.drawImageClipped(this.woodImage, this.splitLeftX, this.logY, 0, 0, this.hitOffset, 17);
            // The right piece starts in the source image where the left piece ended: hitOffset 39
            // gives source x 39 and width 36.
            this.drawImageClipped(this.woodImage, this.splitRightX, this.logY, 75 - (this.logWidth - this.hitOffset), 0, this.logWidth - this.hitOffset, 17);

            for (i = 0; i < this.logWidth / this.sliceWidth; ++i) {
                // The split slice itself is skipped here and drawn as two 3-pixel halves after the
                // loop.
                if (i != this.hitOffset / this.sliceWidth && this.cuts[i] > 0) {
                    if (i * this.sliceWidth < this.hitOffset) {
                        this.drawImageClipped(this.cleftImage, this.splitLeftX + i * this.sliceWidth, this.logY, 0, 0, 6, 17 * this.cuts[i] / this.maxDepth);
                    } else {
                        // Right-piece clefts are placed by slice count since the split: with
                        // hitOffset 39, slice 7 lands at splitRightX - 3 + 6, its old spot logX +
                        // 42 while the halves still touch.
                        this.drawImageClipped(this.cleftImage, this.splitRightX - 3 + (i - this.hitOffset / this.sliceWidth) * this.sliceWidth, this.logY, 0, 0, 6, 17 * this.cuts[i] / this.maxDepth);
                    }
                }
            }

            this.drawImageClipped(this.cleftImage, this.splitLeftX + this.hitOffset - 3, this.logY, 0, 0, 3, 17);
            this.drawImageClipped(this.cleftImage, this.splitRightX, this.logY, 3, 0, 3, 17);
        }

        if (!this.split) {
            // frame alternates between 0 and 1 and picks one of two 19-pixel rows of the wheel
            // image.
            this.drawImageClipped(this.wheelImage, this.logX + 13, this.logY + 6, 0, this.frame * 19, 19, 19);
            this.drawImageClipped(this.wheelImage, this.logX + this.logWidth - 23, this.logY + 6, 0, this.frame * 19, 19, 19);
        } else {
            this.drawImageClipped(this.wheelImage, this.splitLeftX + 13, this.logY + 6, 0, this.frame * 19, 19, 19);
            this.drawImageClipped(this.wheelImage, this.splitRightX + this.logWidth - this.hitOffset - 23, this.logY + 6, 0, this.frame * 19, 19, 19);
        }

        super.bufferGraphics.setColor(0, 0, 0);
        // The string runs from y 6 down to the bird, which sits 26 pixels above knifeY.
        super.bufferGraphics.drawLine(this.knifeX, 6, this.knifeX, this.knifeY - 26);
        super.bufferGraphics.drawImage(this.birdImage, this.knifeX - 8, this.knifeY - 26, 20);
        this.drawStatus();
        // Anchor 24 is TOP | RIGHT, so the knife count ends at x 127.
        super.bufferGraphics.drawString(String.valueOf(this.knivesLeft), 127, 2, 24);
    }

    private void resetRound() {
        this.split = false;
        this.logY = 93;
        this.knifeX = 78;
        // The knife rests 30 pixels above the log, at y 63.
        this.knifeY = this.knifeRestY = this.logY - 30;
        this.direction = 1;
        // Leftward speed rises one pixel per 10 levels up to 13: level 1 gives 3, level 25 gives
        // 5.
        this.speed = 3 + super.level / 10;
        if (this.speed > 13) {
            this.speed = 13;
        }

        // logWidth is 75 here, as every assignment in this class sets it to 75, so the log starts
        // at x 65, the right limit used by run.
        this.logX = 140 - this.logWidth;
        this.stageEnd = false;
        this.bonusPending = false;
        this.logWidth = 75;
        if (this.logWidth < 45) {
            this.logWidth = 45;
        }

        this.cuts = new int[this.logWidth / this.sliceWidth];

        for (int i = 0; i < this.logWidth / this.sliceWidth; ++i) {
            this.cuts[i] = 0;
        }

        // With maxDepth 18, damageStep sets the hits needed per split: 9 needs two, 6 needs three,
        // and 4 needs four because a gap smaller than the step is filled at once (16 leaves 2).
        this.maxDepth = 18;
        if (super.level < 10) {
            this.damageStep = 9;
        } else if (super.level < 25) {
            this.damageStep = 6;
        } else {
            this.damageStep = 4;
        }

        this.passCount = 0;
        // Passes allowed before the bonusPending state: 10 at level 1, 8 at level 25, never below
        // 6.
        this.targetPasses = 10 - super.level / 10;
        if (this.targetPasses < 6) {
            this.targetPasses = 6;
        }

        this.knivesLeft = 8;
        this.elapsed = 0;
    }

    /**
     * Picks the start level (1, or 25 when advancedStart is set). It loads stored counts for all
     * five slots in mixed mode at level 0, and for slots 2 and 3 otherwise. onUpdate raises the
     * same slots.
     */
    private void startGame() {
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

            MenuCanvas.slotCounts[2] = HighScoreStore.getScore(28);
            MenuCanvas.slotCounts[3] = HighScoreStore.getScore(29);
            MenuCanvas.slotValues[2] = 0;
            MenuCanvas.slotValues[3] = 0;
        }

        super.resultShown = false;
        super.paused = false;
        // finished lets keyPressed reach its throw and result handling; ended lets a key stop the
        // timer once finished is cleared.
        super.ended = true;
        super.finished = true;
        this.resetRound();
    }

    public final void run() {
        long frameStart = 0L;
        this.startGame();
        super.running = true;

        while (super.running) {
            if (!super.paused) {
                frameStart = System.currentTimeMillis();
                switch (this.direction) {
                case 1:
                    this.logX -= this.speed;
                    // Passing the left limit bounces the log right at the slower speed 2 + level /
                    // 10 and counts one pass.
                    if (this.logX < this.minX) {
                        this.logX = this.minX + this.speed;
                        this.direction = 2;
                        this.speed = 2 + super.level / 10;
                        ++this.passCount;
                        if (this.passCount == this.targetPasses) {
                            // On the final pass the log is placed 5 pixels past the left limit, at
                            // x 13.
                            this.logX = this.minX - 5;
                        }
                    }

                    if (this.split) {
                        // After a split the left half follows logX only while moving left and the
                        // right half only while moving right, so the halves drift apart.
                        this.splitLeftX = this.logX;
                    }
                    break;
                case 2:
                    this.logX += this.speed;
                    if (this.logX > 140 - this.logWidth) {
                        this.logX = 140 - this.logWidth - this.speed;
                        this.direction = 1;
                        this.speed = 3 + super.level / 10;
                    }

                    if (this.split) {
                        this.splitRightX = this.logX + this.hitOffset;
                    }
                }

                this.frame = (this.frame + 1) % 2;
                switch (this.throwState) {
                case 1:
                    this.knifeY -= 15;
                    // With no knives left the knife rises to y 35 instead of its rest height, and
                    // FIRE cannot drop it again.
                    if (this.knivesLeft == 0) {
                        if (this.knifeY < 35) {
                            this.knifeY = 35;
                            this.throwState = 0;
                        }
                    } else if (this.knivesLeft > 0 && this.knifeY < this.knifeRestY) {
                        this.knifeY = this.knifeRestY;
                        this.throwState = 0;
                    }
                    break;
                case 6:
                    this.knifeY += 15;
                    // From rest at 63 the knife reaches 78, then 93, which is logY, on its second
                    // falling frame.
                    if (this.knifeY >= this.logY) {
                        // A hit needs the knife past the first 14 pixels of the log; knifeX stays
                        // 78, so logX 40 hits slice (78 - 40) / 6 = 6.
                        if (!this.split && this.knifeX > this.logX + 14 && this.knifeX < this.logX + this.logWidth) {
                            this.cuts[(this.knifeX - this.logX) / this.sliceWidth] += this.damageStep * (3 - this.fatigue) / 3;
                            // A remaining gap smaller than damageStep is filled at once so the
                            // slice reaches maxDepth exactly.
                            if (this.maxDepth - this.cuts[(this.knifeX - this.logX) / this.sliceWidth] < this.damageStep) {
                                this.cuts[(this.knifeX - this.logX) / this.sliceWidth] = this.maxDepth;
                            }

                            if (!this.split && this.cuts[(this.knifeX - this.logX) / this.sliceWidth] >= this.maxDepth) {
                                this.split = true;
                                this.hitOffset = (this.knifeX - this.logX) / this.sliceWidth * this.sliceWidth + 3;
                                this.splitLeftX = this.logX;
                                this.splitRightX = this.logX + this.hitOffset;
                            }
                        }

                        // Hit or miss, the knife stops at log height and starts rising.
                        this.knifeY = this.logY;
                        this.throwState = 1;
                    }
                }

                this.updateState();
                // If running was cleared during updateState, the loop returns without drawing this
                // frame.
                if (!super.running) {
                    return;
                }

                this.drawScene();
                this.repaint();
                this.serviceRepaints();

                long frameTime = System.currentTimeMillis() - frameStart;

                try {
                    if (frameTime < 50L) {
                        Thread.sleep(50L - frameTime);
                    }
                } catch (InterruptedException ignored) {
                }

                // elapsed grows by a fixed 50 per frame, not by the measured time.
                this.elapsed += 50;
            }
        }

    }

    private void updateState() {
        // The checks run in priority order, and at most one branch runs per frame.
        if (this.stageEnd) {
            this.splitFrames = 0;
            this.stageEnd = false;
            if (MenuCanvas.mixedMode) {
                this.nextLevel();
            } else {
                this.advanceLevel();
            }
        } else if (this.passCount == this.targetPasses && !this.split) {
            // Moving passCount past targetPasses makes this branch fire once; clearing finished
            // stops throws.
            ++this.passCount;
            this.bonusPending = true;
            super.finished = false;
        } else if (this.bonusPending) {
            ++this.bonusFrames;
            // bonusFrames counts the frames spent in this state while showResult(3) is called each
            // frame.
            this.showResult(3);
        } else if (this.split) {
            // After a split the log slows to 1 pixel a frame; after 11 such frames stageEnd is set
            // and handled on the next frame.
            this.speed = 1;
            ++this.splitFrames;
            if (this.splitFrames > 10) {
                this.stageEnd = true;
            }
        }

    }

    public final void keyPressed(int keyCode) {
        if (super.paused) {
            this.handleKey(keyCode);
        } else if (super.finished) {
            // -7 / -6 are the soft keys
            if ((keyCode != -7 && keyCode != -6 && keyCode != Canvas.KEY_STAR) || super.resultShown) {
                // Before the result screen, '#' is ignored like the soft keys and '*'.
                if (keyCode == Canvas.KEY_POUND && !super.resultShown) {
                    return;
                }

                // On the result screen, the right soft key, '#' or '0' hand over to
                // MenuCanvas.restoreScreen. The left soft key or FIRE starts the next stage: a new
                // level screen in mixed mode, otherwise a new thread on this screen.
                if (super.resultShown) {
                    if (keyCode != -7 && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_NUM0) {
                        if (keyCode == -6 || this.getGameAction(keyCode) == Canvas.FIRE) {
                            super.resultShown = false;
                            super.finished = false;
                            // A new stage starts only after the game thread has left run.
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
                    } else {
                        ((MenuCanvas)MenuCanvas.getInstance()).restoreScreen(this);
                    }
                }

                if (super.running) {
                    switch (this.getGameAction(keyCode)) {
                    case Canvas.FIRE:
                        // FIRE drops a knife if any are left and the last one is
                        // back at rest.
                        if (this.knivesLeft > 0 && this.throwState == 0) {
                            this.throwState = 6;
                            this.fatigue = 0;
                            --this.knivesLeft;
                            if (this.knivesLeft == 0) {
                                // Using the last knife sets passCount two short of targetPasses,
                                // so two more left bounces reach the bonusPending state unless the
                                // log splits first.
                                this.passCount = this.targetPasses - 2;
                            }
                        }
                    }
                }
            } else if (super.ended && !super.paused) {
                // Once finished is cleared, by the bonusPending state or by level loading, a key
                // stops the timer if ended is set.
                this.stopTimer();
                this.repaint();
            }

        }
    }

    /**
     * Stores the level reached when it beats currentValue: slot 5 in mixed mode, slot 3
     * otherwise. It then raises the same slots that startGame loaded.
     */
    public final void onUpdate() {
        int i;
        if (MenuCanvas.mixedMode) {
            if (super.level > MenuCanvas.currentValue) {
                MenuCanvas.currentValue = super.level;
                HighScoreStore.recordScore(5, super.level, "Mixed");
            }

            for (i = 0; i < 5; ++i) {
                this.raiseSkill(i);
            }
        } else {
            if (super.level > MenuCanvas.currentValue) {
                MenuCanvas.currentValue = super.level;
                HighScoreStore.recordScore(3, super.level, "game3");
            }

            for (i = 2; i < 4; ++i) {
                this.raiseSkill(i);
            }
        }

    }

    public final void onDispose() {
        super.buffer = null;
        super.bufferGraphics = null;
        this.backgroundImage = null;
        this.wheelImage = null;
        this.woodImage = null;
        this.dongImage = null;
        this.birdImage = null;
        this.cleftImage = null;
        // The buffer and image references are dropped before garbage collection is requested.
        System.gc();
    }

    private void advanceLevel() {
        // finished stays false while loading, so keyPressed skips throw handling until the new
        // round is set up.
        super.finished = false;
        this.showLoading(500);
        // Level reward is 10 + level * level / 10, e.g. 10 at level 1 and 72 at level 25; it is
        // added to slots 2 and 3, each capped at 300.
        int bonus = 10 + super.level * super.level / 10;
        int value = MenuCanvas.slotValues[2] + bonus;
        if (value < 300) {
            MenuCanvas.slotValues[2] = value;
        } else {
            MenuCanvas.slotValues[2] = 300;
        }

        value = MenuCanvas.slotValues[3] + bonus;
        if (value < 300) {
            MenuCanvas.slotValues[3] = value;
        } else {
            MenuCanvas.slotValues[3] = 300;
        }

        ++super.level;
        this.resetRound();
        super.finished = true;
    }
}
