/*
 * Base class for the mini-game canvases. Games draw into a 128x128 off-screen buffer, and paint
 * copies that buffer to the screen, or lays the pause menu over it while paused. showNotify starts
 * a thread on the subclass's run; hideNotify cancels the timer and pauses. After a round,
 * raiseSkill turns slot experience into skill levels and capped stat rises in HighScoreStore and
 * adds them up in skillGains and statGains. showResult must run after it, because it animates
 * those gains and then zeroes them. nextLevel raises the shared MenuCanvas slot values and hands
 * over to a randomly chosen game through createLevel.
 */
package unnamed;

import QDog.QDogMIDlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply run, which the thread started in showNotify executes, plus the onUpdate and
 * onDispose hooks.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable {
    public int level;
    /**
     * Volatile because these flags are read by the game thread and written from UI callbacks. This
     * class only ever clears running; showNotify starts a thread only while it is false.
     */
    public volatile boolean running, resultShown = false, paused = false, ended = false, finished;
    public Thread thread = null;
    /**
     * Every drawing method here writes into this image, never straight to the screen, and paint
     * copies it at the top-left corner.
     */
    public Image buffer = null;
    public Graphics bufferGraphics = null;
    /**
     * stopTimer cancels this timer and sets the field to null, and nothing in this class creates a
     * new one.
     */
    public Timer timer = new Timer();
    /**
     * statGains index 0 to 3 matches score slots 13 to 16, and skillGains has one entry per skill
     * row. raiseSkill adds to both, and showResult reads them and resets them to zero.
     */
    public int[] statGains = new int[4], skillGains = new int[5];
    /**
     * Static, so it is shared by every game canvas; dispose only clears it.
     */
    public static Displayable currentScreen;
    /**
     * Set by hideNotify so that the next showNotify does not start a second thread while the
     * paused one still exists.
     */
    private boolean skipResume = false;
    /**
     * Selected pause-menu item, kept in the range 0 to 2 by handleKey.
     */
    public int menuIndex = 0;
    public static Random random = new Random();

    public GameCanvas() {
        skipResume = false;
        try {
            // If creation fails, the exception is swallowed and buffer stays null, so the
            // getGraphics call below throws a NullPointerException.
            buffer = Image.createImage(128, 128);
        } catch (Exception e) {
        }

        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Interruptions and other exceptions are ignored, so the pause may end early without notice.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    public abstract void onUpdate();

    public abstract void onDispose();

    /**
     * Clearing the thread field only drops the reference and does not stop a running thread. This
     * method is synchronized on the same monitor as resume.
     */
    public final synchronized void dispose() {
        if (currentScreen != null) {
            currentScreen = null;
        }

        if (thread != null) {
            thread = null;
        }

        this.onDispose();
        System.gc();
    }

    /**
     * Graphics anchor 20 is TOP|LEFT. While paused, drawMenu copies the buffer itself before
     * drawing the menu box.
     */
    public final void paint(Graphics g) {
        if (paused) {
            drawMenu(g);
        } else {
            g.drawImage(buffer, 0, 0, 20);
        }

    }

    /**
     * A return from hideNotify only clears the skip flag, so the existing thread is kept and the
     * pause menu stays up until resume.
     */
    public final void showNotify() {
        if (skipResume) {
            skipResume = false;
        } else {
            if (!running) {
                thread = new Thread(this);
                thread.start();
            }

        }
    }

    /**
     * Does nothing when the game is not running or is already paused. stopTimer sets paused, so
     * the menu appears when the canvas is shown again.
     */
    public final void hideNotify() {
        if (running && !paused) {
            stopTimer();
            skipResume = true;
        }
    }

    // Picks one of the mini games at random and starts it at the given level
    public final Displayable createLevel(int startLevel) {
        // Clears the running flag and the thread field of the current game before switching.
        this.running = false;
        thread = null;
        System.gc();
        Displayable screen;
        // randomInt(4) yields 0 to 3, each mapped to one game; default takes 3. The games are
        // shared instances, so the level is written onto the reused object.
        switch (randomInt(4)) {
            case 0:
                screen = LadderGame.getInstance();
                ((LadderGame)screen).level = startLevel;
                break;
            case 1:
                screen = WoodJumpGame.getInstance();
                ((WoodJumpGame)screen).level = startLevel;
                break;
            case 2:
                screen = KnifeThrowGame.getInstance();
                ((KnifeThrowGame)screen).level = startLevel;
                break;
            default:
                screen = DogShootGame.getInstance();
                ((DogShootGame)screen).level = startLevel;
        }

        return screen;
    }

    /**
     * After clearing the flags, the calling thread sleeps 100 ms before returning.
     */
    public final void reset() {
        skipResume = false;
        this.running = false;
        thread = null;
        sleep(100);
    }

    /**
     * Sets paused even when the timer was already cancelled; cancel drops any tasks still
     * scheduled on it.
     */
    public final void stopTimer() {
        this.paused = true;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

    }

    /**
     * Must be synchronized because notify requires holding this canvas's monitor. It wakes one
     * thread waiting on that monitor.
     */
    private synchronized void resume() {
        this.paused = false;
        this.notify();
    }

    /**
     * Shows level + 1, so level 0 reads as the first stage. It blocks the calling thread for
     * millis after asking for a repaint.
     */
    public final void showLoading(int millis) {
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 0, 128, 128);
        String levelText = "进入第 " + (this.level + 1) + "关";
        String waitText = "稍候...";
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Centers two text lines with a 4 pixel gap, e.g. a 13 pixel font gives
        // firstY = (128 - 30) / 2 = 49 and secondY = 66.
        int firstY = (128 - 2 * font.getHeight() - 4) / 2;
        int secondY = firstY + font.getHeight() + 4;
        this.bufferGraphics.setFont(font);
        // 16777215 is 0xFFFFFF, white.
        this.bufferGraphics.setColor(16777215);
        int width = font.stringWidth(levelText);
        this.bufferGraphics.drawString(levelText, (128 - width) / 2, firstY, 20);
        width = font.stringWidth(waitText);
        // This line is drawn one more font height below secondY; with a 13 pixel font that puts it
        // at 66 + 13 = 79.
        this.bufferGraphics.drawString(waitText, (128 - width) / 2, secondY + font.getHeight(), 20);
        this.repaint();
        sleep(millis);
    }

    // Draws the result table and counts up the skill and stat gains of the finished round
    public final void showResult(int mode) {
        // Clears the completion flags first. resultShown and finished become true only after the
        // whole animation, so anyone polling them sees the table complete.
        this.finished = false;
        this.resultShown = false;
        this.ended = false;
        this.running = false;
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 0, 128, 128);
        // Rows are 14 pixels apart starting at y 21. Rows 0 to 4 are the skills, while the stat
        // rows 5 to 8 all reuse row 5's cell one after another.
        int pos[][] = new int[][]{
                {2, 21},
                {2, 35},
                {2, 49},
                {2, 63},
                {2, 77},
                {2, 91},
                {2, 105},
                {2, 119},
                {2, 133}
        };
        String labels[] = new String[]{
                "跑", "跳", "斗", "抓", "寻", "力量", "体质", "敏捷", "智力"
        };
        this.bufferGraphics.setColor(16777215);
        if (mode == 0) {
            // Anchor 17 is TOP|HCENTER. Mode 0 and the other modes differ only in the heading
            // text.
            this.bufferGraphics.drawString("成绩 " + this.level, 128 / 2, 3, 17);
        } else {
            this.bufferGraphics.drawString("关 " + this.level, 128 / 2, 3, 17);
        }

        // The frame is 123 wide and ends at y 106. The horizontal lines at y 35 to 91 split it
        // into five skill rows plus one stat row.
        this.bufferGraphics.drawRect(pos[0][0], pos[0][1], 127 - 2 * pos[0][0], 106 - pos[0][1]);

        for(int k = 1; k < 6; ++k) {
            this.bufferGraphics.drawLine(pos[k][0], pos[k][1], pos[k][0] + 127 - 2 * pos[0][0], pos[k][1]);
        }

        // The vertical divider at x 64 separates the label column from the value column.
        this.bufferGraphics.drawLine(pos[0][0] + 62, pos[0][1], pos[0][0] + 62, pos[5][1] + 13);
        this.repaint();
        this.onUpdate();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.bufferGraphics.setFont(font);

        for(int row = 0; row < 9; ++row) {
            if (row < 5) {
                this.bufferGraphics.drawString(labels[row], pos[row][0] + 2, pos[row][1] + 1, 20);
                this.repaint(pos[row][0], pos[row][1] + 0, 62, 14);
            } else {
                // Stat rows clear and overwrite the single stat label cell, so only the current
                // stat's name is visible.
                this.bufferGraphics.setColor(0, 0, 0);
                this.bufferGraphics.fillRect(pos[5][0] + 2, pos[5][1] + 1, 58, 14);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(labels[row], pos[5][0] + 2, pos[5][1] + 2, 20);
                this.repaint(pos[5][0], pos[5][1] + 0, 62, 14);
            }

            int value = 0;
            if (row < 5) {
                if (!MenuCanvas.mixedMode) {
                    // Outside mixed mode each mode index only fills two of the five
                    // skill rows; the others show +0.
                    switch (mode) {
                        case 0:
                            if (row == 0 || row == 2) {
                                value = MenuCanvas.slotValues[row];
                            }
                            break;
                        case 1:
                            if (row == 3 || row == 4) {
                                value = MenuCanvas.slotValues[row];
                            }
                            break;
                        case 2:
                            if (row == 0 || row == 1) {
                                value = MenuCanvas.slotValues[row];
                            }
                            break;
                        case 3:
                            if (row == 2 || row == 3) {
                                value = MenuCanvas.slotValues[row];
                            }
                            break;
                        case 4:
                            if (row == 1 || row == 4) {
                                value = MenuCanvas.slotValues[row];
                            }
                            break;
                        case 5:
                            if (row == 2 || row == 4) {
                                value = MenuCanvas.slotValues[row];
                            }
                    }
                } else {
                    value = MenuCanvas.slotValues[row];
                }

                // Counts up in steps of 5 and clamps the last step to the value. For value 12 it
                // shows +0, +5, +10, +12; then shown becomes 17, which is not below 17, so the
                // loop ends. For value 0 only +0 appears.
                for(int shown = 0; shown < value + 5; shown += 5) {
                    if (shown > value) {
                        shown = value;
                    }

                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(pos[row][0] + 62 - 30, pos[row][1] + 1, 28, 12);
                    this.bufferGraphics.setColor(16777215);
                    // Anchor 24 is TOP|RIGHT, so the number's right edge sits at x 62, just left
                    // of the divider.
                    this.bufferGraphics.drawString("+" + shown, pos[row][0] + 62 - 2, pos[row][1] + 2, 24);
                    this.repaint(pos[row][0] + 62 - 30, pos[row][1] + 0, 28, 14);
                    sleep(10);
                }

                // The gain is read and then zeroed, so each raiseSkill result is displayed only
                // once.
                int gain = skillGains[row];
                skillGains[row] = 0;

                // Counts from 0 to gain inclusive at 30 ms per step, right-aligned at x 123; a
                // gain of 0 shows just +0.
                for(int n = 0; n <= gain; ++n) {
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(pos[row][0] + 62 + 2, pos[row][1] + 1, 58, 12);
                    this.bufferGraphics.setColor(16777215);
                    this.bufferGraphics.drawString(("+" + n), 123, pos[row][1] + 2, 24);
                    this.repaint(pos[row][0] + 62 + 2, pos[row][1] + 0, 58, 14);
                    sleep(30);
                }
            } else {
                int statGain = statGains[row - 5];
                statGains[row - 5] = 0;

                // Stat gains count slower, at 200 ms per step, with an extra 300 ms pause after
                // each stat.
                for(int n = 0; n <= statGain; ++n) {
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(pos[5][0] + 62 + 2, pos[5][1] + 1, 58, 14);
                    this.bufferGraphics.setColor(16777215);
                    this.bufferGraphics.drawString(("+" + n), 123, pos[5][1] + 2, 24);
                    this.repaint(pos[5][0] + 62 + 2, pos[5][1] + 0, 58, 14);
                    sleep(200);
                }

                sleep(300);
            }
        }

        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two soft-key labels in the
        // lower corners.
        this.bufferGraphics.drawString("重玩", 1, 127, 36);
        this.bufferGraphics.drawString("退出", 127, 127, 40);
        this.resultShown = true;
        this.repaint();
        this.finished = true;
    }

    // Turns the collected experience of a skill into skill levels and raises the capped stats
    public final void raiseSkill(int skill) {
        // Score slot 8 + skill is the skill level, and slots 39 to 42 hold the caps for the stats
        // in slots 13 to 16.
        int skillLevel = HighScoreStore.getScore(8 + skill);
        int gained = 0;
        int[] caps = new int[4];
        caps[0] = HighScoreStore.getScore(39);
        caps[1] = HighScoreStore.getScore(40);
        caps[2] = HighScoreStore.getScore(41);
        caps[3] = HighScoreStore.getScore(42);
        // Experience is this round's slot value plus the leftover stored in slotCounts.
        int exp = MenuCanvas.slotValues[skill] + MenuCanvas.slotCounts[skill];
        // Score slot 31 + skill accumulates the slot values of every round; 8 + skill holds the
        // skill level and 26 + skill the leftover experience.
        HighScoreStore.recordScore(31 + skill, MenuCanvas.slotValues[skill] + HighScoreStore.getScore(31 + skill), "skillAdd");

        int cost;
        // The next level costs L*L*20 + 100 experience, where L is the starting level plus the
        // levels gained so far. With level 2 and 700 experience: 180 is paid, leaving 520; 280 is
        // paid, leaving 240; the next cost of 420 stops the loop, giving 2 levels gained and 240
        // carried over.
        for(; exp >= 0; exp -= cost) {
            cost = (gained + skillLevel) * (gained + skillLevel) * 20 + 100;
            if (exp - cost < 0) {
                break;
            }

            ++gained;
            // Assigns the running total for this call rather than adding to any earlier value.
            skillGains[skill] = gained;
            // Each gained level raises statGains whether or not the stored stat is below its cap,
            // so the displayed gain can be larger than the stored change.
            switch (skill) {
                case 0:
                    int str1 = HighScoreStore.getScore(13);
                    int val1 = HighScoreStore.getScore(14);
                    ++statGains[0];
                    statGains[1] += 2;
                    if (str1 < caps[0]) {
                        HighScoreStore.recordScore(13, str1 + 1, "str");
                    }

                    // A +2 rise happens only below cap - 1. With a cap of 50 and a value of 49,
                    // the stat is not raised at all.
                    if (val1 < caps[1] - 1) {
                        HighScoreStore.recordScore(14, val1 + 2, "val");
                    }

                    break;
                case 1:
                    int str2 = HighScoreStore.getScore(13);
                    int val2 = HighScoreStore.getScore(14);
                    statGains[0] += 2;
                    ++statGains[1];
                    if (str2 < caps[0] - 1) {
                        HighScoreStore.recordScore(13, str2 + 2, "str");
                    }

                    if (val2 < caps[1]) {
                        HighScoreStore.recordScore(14, val2 + 1, "val");
                    }

                    break;
                case 2:
                    int str3 = HighScoreStore.getScore(13);
                    int dex1 = HighScoreStore.getScore(15);
                    ++statGains[0];
                    statGains[2]++;
                    if (str3 < caps[0]) {
                        HighScoreStore.recordScore(13, str3 + 1, "str");
                    }

                    if (dex1 < caps[2]) {
                        HighScoreStore.recordScore(15, dex1 + 1, "dex");
                    }

                    int val3 = HighScoreStore.getScore(14);
                    statGains[1]++;
                    if (val3 < caps[1]) {
                        HighScoreStore.recordScore(14, val3 + 1, "val");
                    }

                    break;
                case 3:
                    int dex2 = HighScoreStore.getScore(15);
                    int itl1 = HighScoreStore.getScore(16);
                    statGains[2] += 2;
                    statGains[3]++;
                    if (dex2 < caps[2] - 1) {
                        HighScoreStore.recordScore(15, dex2 + 2, "dex");
                    }

                    if (itl1 < caps[3]) {
                        HighScoreStore.recordScore(16, itl1 + 1, "itl");
                    }

                    break;
                case 4:
                    int dex3 = HighScoreStore.getScore(15);
                    int itl2 = HighScoreStore.getScore(16);
                    ++statGains[2];
                    statGains[3]++;
                    if (dex3 < caps[2]) {
                        HighScoreStore.recordScore(15, dex3 + 1, "dex");
                    }

                    if (itl2 < caps[3]) {
                        HighScoreStore.recordScore(16, itl2 + 1, "itl");
                    }

                    int str4 = HighScoreStore.getScore(13);
                    statGains[0]++;
                    if (str4 < caps[0]) {
                        HighScoreStore.recordScore(13, str4 + 1, "str");
                    }

                    break;
                default:
                    break;
            }
        }

        // The leftover experience is kept both in memory and in score slot 26 + skill, for use by
        // the next call.
        MenuCanvas.slotCounts[skill] = exp;
        HighScoreStore.recordScore(8 + skill, skillLevel + gained, "skill" + skill);
        HighScoreStore.recordScore(26 + skill, exp, "exp" + skill);
    }

    private void drawMenu(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawImage(this.buffer, 0, 0, 20);
        g.setColor(0);
        // A black rectangle under a white one one pixel smaller forms a bordered box. The items
        // are centered at x 64 on rows y 40, 65 and 90.
        g.fillRect(18, 16, 92, 110);
        g.setColor(16777215);
        g.fillRect(19, 17, 90, 108);
        g.setColor(0);
        String items[] = new String[]{
                "继续游戏", "游戏说明", "返回菜单"
        };

        for(int i = 0; i < 3; ++i) {
            g.drawString(items[i], 64, 40 + 25 * i, 17);
        }

        // The arrow is placed 2 pixels below the top of the selected item's row.
        g.drawImage(QDogMIDlet.arrowImage, 23, 40 + 25 * this.menuIndex + 2, 20);
    }

    public final void handleKey(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                // Adding 2 modulo 3 steps backwards without going negative, so 0 wraps to 2.
                this.menuIndex = (this.menuIndex + 2) % 3;
                break;
            case Canvas.DOWN:
                this.menuIndex = (this.menuIndex + 1) % 3;
        }

        // Key codes -6 and -7 are the FullCanvas left and right soft keys. The left key acts like
        // FIRE, and the right key always resumes.
        if (this.getGameAction(keyCode) == Canvas.FIRE || keyCode == -6) {
            switch (this.menuIndex) {
                case 0:
                    this.resume();
                    break;
                case 1:
                    try {
                        InputForm helpForm = new InputForm(4, MenuCanvas.menuMode + 8);
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(helpForm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Clears mixed mode before leaving to screen 5, so the next result
                    // table shows only the mode's own rows.
                    MenuCanvas.mixedMode = false;
                    // Clears the flags, drops the references and runs onDispose, then unpauses
                    // before showing screen 5.
                    this.reset();
                    this.dispose();
                    this.paused = false;
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(5));
            }
        } else if (keyCode == -7) {
            this.resume();
        }

        this.repaint();
    }

    public static Displayable getCurrentScreen() {
        return currentScreen;
    }

    public final void nextLevel() {
        this.finished = false;
        this.running = false;
        thread = null;
        this.showLoading(500);

        for(int i = 0; i < 5; ++i) {
            int value = MenuCanvas.slotValues[i];
            // Each slot rises by 10 + level*level/10 in integer arithmetic, using the level before
            // the increment, and is capped at 300. At level 5 that is 10 + 2 = 12, so a slot at
            // 295 becomes 300.
            value += 10 + level * level / 10;
            if (value < 300) {
                MenuCanvas.slotValues[i] = value;
            } else {
                MenuCanvas.slotValues[i] = 300;
            }
        }

        ++this.level;
        // Disposes this canvas before createLevel picks a random game for the new level and the
        // display switches to it.
        this.dispose();
        Displayable next = this.createLevel(this.level);
        Display.getDisplay(QDogMIDlet.instance).setCurrent(next);
    }

    public final void drawStatus() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.bufferGraphics.setFont(font);
        this.bufferGraphics.setColor(0);
        // Writes level/currentValue in black at the top left of the buffer; menuMode only changes
        // the prefix.
        if (MenuCanvas.menuMode == 0) {
            this.bufferGraphics.drawString("成绩: " + this.level + "/" + MenuCanvas.currentValue, 1, 2, 20);
        } else {
            this.bufferGraphics.drawString("关: " + this.level + "/" + MenuCanvas.currentValue, 1, 2, 20);
        }

    }

    public static int randomInt(int bound) {
        int n;
        // For bound 4 the result is 0 to 3. Integer.MIN_VALUE stays negative after negation, but
        // MIN_VALUE % 4 is 0.
        if ((n = random.nextInt()) < 0) {
            n = -n;
        }

        return n % bound;
    }

    // Draws the part of the image starting at (srcX, srcY) into the given rectangle of the buffer
    public final void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int w, int h) {
        // Saves the current clip so it can be restored once the blit is done.
        int clipX = this.bufferGraphics.getClipX();
        int clipY = this.bufferGraphics.getClipY();
        int clipW = this.bufferGraphics.getClipWidth();
        int clipH = this.bufferGraphics.getClipHeight();
        this.bufferGraphics.setClip(x, y, w, h);
        // The whole image is offset so that (srcX, srcY) lands on (x, y), and the clip lets only a
        // w by h area show. A frame at srcX 16 drawn at x 40 places the image at x 24. Anchor 0
        // means TOP|LEFT.
        this.bufferGraphics.drawImage(image, x - srcX, y - srcY, 0);
        this.bufferGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Runs on the thread started by showNotify.
     */
    public abstract void run();
}
