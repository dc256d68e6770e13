package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each test starts and ends on the game list (GameScreen mode 5). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamesTest {
    @BeforeClass
    public static void start() {
        Emu.startToMenu();
        Emu.key(Emu.FIRE);
    }

    /** Opens the mode's menu from the game list and starts its game. */
    static GameCanvas open(int mode, int entry) {
        Emu.screen(5);
        for (int i = 0; i < mode; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        Emu.waitForScreen(MenuCanvas.class);
        for (int i = 0; i < entry; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        return running(Emu.waitForScreen(GameCanvas.class));
    }

    static GameCanvas running(GameCanvas game) {
        Emu.waitFor("the game loop", () -> game.running && game.finished, 5000);
        return game;
    }

    static int get(Object game, String field) {
        return (Integer) Emu.field(game, field);
    }

    /** Plays the current level the way that wins it; returns the screen of the next level. */
    static GameCanvas win(GameCanvas game) {
        int level = game.level;
        long end = System.currentTimeMillis() + 30000;
        if (game instanceof LadderGame) {
            Emu.waitFor("the view to scroll up", () -> !(Boolean) Emu.field(game, "scrolling"), 10000);
            while (get(game, "playerColumn") != get(game, "targetColumn")) {
                Emu.key(Emu.RIGHT);
            }
            Emu.key(Emu.FIRE);
        }
        while (game.level == level && System.currentTimeMillis() < end) {
            if (game instanceof WoodJumpGame) {
                int middle = get(game, "woodX") + get(game, "woodWidth") / 2;
                Emu.key(get(game, "dogX") < middle ? Emu.RIGHT : Emu.LEFT);
            } else if (game instanceof KnifeThrowGame) {
                // The knife lands two frames (6 px of log) after FIRE: this hits slice 6 each pass.
                int logX = get(game, "logX");
                if (get(game, "throwState") == 0 && get(game, "direction") == 1 && logX >= 43
                        && logX <= 48) {
                    Emu.key(Emu.FIRE);
                    Emu.pause(200);
                }
            } else if (game instanceof DogShootGame && get(game, "phase") == 1) {
                int[] columns = (int[]) Emu.field(game, "shotColumns");
                Emu.key('1' + columns[get(game, "currentShot")]);
            }
            Emu.pause(15);
        }
        assertEquals(level + 1, game.level);
        // In mixed mode the next level is another screen; the old one stopped running.
        Emu.waitFor("the next level", () -> Emu.current() instanceof GameCanvas
                && ((GameCanvas) Emu.current()).level == level + 1
                && ((GameCanvas) Emu.current()).running, 5000);
        return running((GameCanvas) Emu.current());
    }

    /** Plays the current level the way that loses it and waits for the whole result table. */
    static void lose(GameCanvas game) {
        long end = System.currentTimeMillis() + 60000;
        // showResult sets finished just after resultShown; keys before it are ignored.
        while (!(game.resultShown && game.finished) && System.currentTimeMillis() < end) {
            if (game.running && game instanceof LadderGame) {
                Emu.waitFor("the view to scroll up", () -> !(Boolean) Emu.field(game, "scrolling"), 10000);
                if (get(game, "playerColumn") == get(game, "targetColumn")) {
                    Emu.key(Emu.RIGHT);
                }
                Emu.key(Emu.FIRE);
                Emu.pause(3000);
            } else if (game.running && game instanceof WoodJumpGame) {
                Emu.key(Emu.LEFT);
            } else if (game.running && game instanceof KnifeThrowGame) {
                // Every knife into a slice not yet cut: the log never splits and the passes run out.
                int[] cuts = (int[]) Emu.field(game, "cuts");
                int slice = (84 - get(game, "logX")) / 6;
                if (get(game, "throwState") == 0 && get(game, "direction") == 1 && slice >= 3
                        && slice <= 10 && cuts[slice] == 0 && cuts[slice - 1] == 0 && cuts[slice + 1] == 0) {
                    Emu.key(Emu.FIRE);
                    Emu.pause(200);
                }
            } else if (game.running && game instanceof DogShootGame && get(game, "phase") == 1) {
                int[] columns = (int[]) Emu.field(game, "shotColumns");
                Emu.key('1' + (columns[get(game, "currentShot")] + 1) % 9);
            }
            Emu.pause(15);
        }
        assertTrue("the result table", game.resultShown);
    }

    /** Wins level 1 of the mode, loses level 2, checks the stored best level and leaves. */
    static void winThenLose(int mode, int leaveKey) {
        lose(win(open(mode, 0)));
        assertEquals(2, HighScoreStore.getScore(mode));
        Emu.key(leaveKey);
    }

    @Test
    public void a_ladderClimbChangesLanesAndAFallShowsTheResult() {
        GameCanvas game = open(0, 0);
        assertTrue(game instanceof LadderGame2);
        Emu.key(Emu.RIGHT);
        assertEquals(2, get(game, "playerLane"));
        int y = get(game, "playerY");
        Emu.key(Emu.UP);
        Emu.waitFor("the climb", () -> get(game, "playerY") < y, 2000);
        ((LadderGame2) game).keyReleased(Emu.UP);
        lose(game);
        assertEquals(game.level, HighScoreStore.getScore(0));
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void b_rollingLogsRightColumnAdvancesWrongOneEndsAndResultPlaysAgain() {
        GameCanvas game = win(open(1, 0));
        assertEquals(2, game.level);
        // A level's advance adds 10 + level²/10 to the mode's skills, here slots 3 and 4.
        assertEquals(10, MenuCanvas.slotValues[3]);
        lose(game);
        assertEquals(2, HighScoreStore.getScore(1));
        // raiseSkill kept the 10 experience, under 100 for a level, and its running total.
        assertEquals(10, HighScoreStore.getScore(29));
        assertEquals(10, HighScoreStore.getScore(34));
        Emu.key(Emu.FIRE);
        running(game);
        assertEquals(1, game.level);
        lose(game);
        Emu.key(Emu.POUND);
    }

    @Test
    public void c_cartLandingsAdvanceAndAFallEnds() {
        winThenLose(2, '0');
    }

    @Test
    public void d_woodpeckerSplitLogAdvancesAndPassesRunOut() {
        GameCanvas game = open(3, 0);
        // FIRE again while the knife drops or rises drops no second knife.
        Emu.key(Emu.FIRE, Emu.FIRE);
        assertEquals(7, get(game, "knivesLeft"));
        lose(win(game));
        assertEquals(2, HighScoreStore.getScore(3));
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void e_pumpkinsAllHitAdvanceAndAMissEndsAndANewRunStartsSlow() {
        GameCanvas game = open(4, 0);
        game.level = 21; // as if won up to here: level 22 plays faster
        win(game);
        assertEquals(48, get(game, "frameDelay"));
        lose(game);
        assertEquals(22, HighScoreStore.getScore(4));
        Emu.key(Emu.FIRE);
        running(game);
        assertEquals(1, game.level);
        assertEquals(50, get(game, "frameDelay"));
        lose(game);
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void f_mixedModeCarriesTheLevelIntoTheNextGame() {
        GameCanvas first = open(5, 0);
        assertTrue(MenuCanvas.mixedMode);
        GameCanvas next = win(first);
        assertNotSame(first, next);
        assertEquals(2, next.level);
        lose(next);
        assertEquals(2, HighScoreStore.getScore(5));
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(1, running(Emu.waitForScreen(GameCanvas.class)).level);
        lose((GameCanvas) Emu.current());
        Emu.key(Emu.RIGHT_SOFT);
        assertTrue(!MenuCanvas.mixedMode);
    }

    @Test
    public void g_advancedModeStartsAtLevel25() {
        HighScoreStore.recordScore(4, 35, "game4");
        GameCanvas game = open(4, 3);
        assertEquals(1, MenuCanvas.advancedMode);
        assertEquals(25, game.level);
        lose(game);
        Emu.key(Emu.RIGHT_SOFT);
    }
}
