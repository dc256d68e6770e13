/*
 * Works the main menu, the game list, the pause menu, the help forms and the stats screen by key
 * presses, then checks the static state of GameScreen, MenuCanvas and HighScoreStore. The tests
 * run in name order against one MIDlet started once, and each returns to the main menu so the next
 * finds it there. The last test calls raiseSkill on a bare GameCanvas, with no screen involved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each test starts and ends on the main menu (GameScreen mode 0). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * One emulator serves every test, so static fields and stored slots carry over from one test
     * to the next.
     */
    @BeforeClass
    public static void start() {
        Emu.startToMenu();
    }

    /** The text of the help form now shown. */
    static String helpText() {
        return ((StringItem) Emu.waitForScreen(InputForm.class).get(0)).getText();
    }

    @Test
    public void a_gameListOpensEachModesMenuWithAdvancedEntryFrom35() {
        Emu.screen(0);
        // FIRE on the main menu's first entry opens the game list, screen mode 5.
        Emu.key(Emu.FIRE);
        assertEquals(5, GameScreen.screenMode);
        // DOWN then FIRE picks the game list's second entry, which opens the menu of game mode 1.
        Emu.key(Emu.DOWN, Emu.FIRE);
        MenuCanvas menu = Emu.waitForScreen(MenuCanvas.class);
        assertEquals(1, MenuCanvas.menuMode);
        assertEquals(0, MenuCanvas.advancedMode);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.screen(5);

        // The advanced entry shows once the stored score reaches 35, but never in mode 0.
        HighScoreStore.recordScore(1, 35, "game1");
        // Slot 0 also gets 35, so the check that follows on mode 0 shows that the score alone does
        // not bring the advanced entry there.
        HighScoreStore.recordScore(0, 35, "game0");
        // The game list's cursor is back on the first entry after each return, so DOWN reaches
        // mode 1 again and a lone FIRE later opens mode 0.
        Emu.key(Emu.DOWN, Emu.FIRE);
        Emu.waitForScreen(MenuCanvas.class);
        assertEquals(1, MenuCanvas.advancedMode);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.screen(5);
        Emu.key(Emu.FIRE);
        Emu.waitForScreen(MenuCanvas.class);
        assertEquals(0, MenuCanvas.menuMode);
        assertEquals(0, MenuCanvas.advancedMode);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.screen(5);
        // RIGHT_SOFT on the game list goes back to the main menu.
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void b_pauseMenuContinuesAfterALongPauseShowsHelpAndLeavesToTheGameList() {
        Emu.screen(0);
        Emu.key(Emu.FIRE);
        GameCanvas game = GamesTest.open(3, 0);
        // The loop thread is kept so the test can check later that leaving the game ends it.
        Thread loop = game.thread;
        Emu.key(Emu.STAR);
        assertTrue(game.paused);
        // On the pause menu the second entry shows the help of the running game's mode, here mode
        // 3.
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertEquals(InputForm.helpTexts[3], helpText());
        Emu.pause(5000); // long enough for the paused loop to be compiled
        Emu.command("backCommand");
        Emu.waitFor("the paused game", () -> Emu.current() == game, 5000);
        assertTrue(game.paused && game.running);
        // The pause menu kept its cursor on help, so UP moves it to continue.
        Emu.key(Emu.UP, Emu.FIRE);
        assertTrue(!game.paused);
        int logX = GamesTest.get(game, "logX");
        // A moving log proves the loop runs again after the long pause.
        Emu.waitFor("the log to move", () -> GamesTest.get(game, "logX") != logX, 2000);
        // LEFT_SOFT pauses the game just as STAR does.
        Emu.key(Emu.LEFT_SOFT);
        assertTrue(game.paused);
        Emu.pause(5000);
        // Two DOWNs from the pause menu's first entry reach the entry that leaves for the game
        // list.
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(5);
        Emu.waitFor("the game thread to end", () -> !loop.isAlive(), 2000);
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void c_helpAboutAndModeHelpReturnWhereTheyCameFrom() {
        Emu.screen(0);
        GameScreen menu = (GameScreen) Emu.current();
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        // The main menu's third entry shows helpTexts[6], and its fourth shows helpTexts[7].
        assertEquals(InputForm.helpTexts[6], helpText());
        Emu.command("backCommand");
        // Back restores the very same GameScreen object, not a new menu.
        Emu.waitFor("the main menu", () -> Emu.current() == menu, 5000);
        // The menu kept its cursor on 游戏帮助.
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertEquals(InputForm.helpTexts[7], helpText());
        Emu.command("backCommand");
        Emu.waitFor("the main menu", () -> Emu.current() == menu, 5000);

        // From the kept cursor on the fourth entry, two DOWNs wrap round to the game list entry,
        // and four more DOWNs pick mode 4's menu.
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        MenuCanvas modeMenu = Emu.waitForScreen(MenuCanvas.class);
        // A mode menu's second entry shows that mode's help, helpTexts[4] here.
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertEquals(InputForm.helpTexts[4], helpText());
        Emu.command("backCommand");
        Emu.waitFor("the mode menu", () -> Emu.current() == modeMenu, 5000);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.screen(5);
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void d_statsScreenScrollsAndGoesBack() {
        Emu.screen(0);
        // The second main menu entry gives screen mode 1, and FIRE there opens the stats screen,
        // mode 3.
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertEquals(1, GameScreen.screenMode);
        Emu.key(Emu.FIRE);
        assertEquals(3, GameScreen.screenMode);
        GameScreen stats = (GameScreen) Emu.current();
        assertEquals(20, ((int[]) Emu.field(stats, "attributes"))[0]);
        Emu.key(Emu.UP);
        // Each later key moves the text 10 pixels: 52, then 32 after two DOWNs, then 42 after UP.
        assertEquals(52, Emu.field(stats, "textY"));
        Emu.key(Emu.DOWN, Emu.DOWN);
        assertEquals(32, Emu.field(stats, "textY"));
        Emu.key(Emu.UP);
        assertEquals(42, Emu.field(stats, "textY"));
        Emu.key(Emu.RIGHT_SOFT);
        // Each RIGHT_SOFT goes back one screen: stats to mode 1, then to the main menu.
        assertEquals(1, GameScreen.screenMode);
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void e_raiseSkillSpendsExperienceByLevelAndKeepsStatsUnderTheirCaps() {
        // The empty methods give a GameCanvas instance with no game loop, so raiseSkill runs
        // alone.
        GameCanvas canvas = new GameCanvas() {
            public void onUpdate() {
            }

            public void onDispose() {
            }

            public void run() {
            }
        };
        HighScoreStore.recordScore(8, 2, "skill0");
        HighScoreStore.recordScore(13, 200, "str");
        HighScoreStore.recordScore(14, 149, "val");
        HighScoreStore.recordScore(31, 5, "skillAdd");
        MenuCanvas.slotValues[0] = 300;
        // The experience for skill 0 is slotValues[0] plus slotCounts[0], 300 + 180.
        MenuCanvas.slotCounts[0] = 180;
        // 480 experience: level 2 costs 180, level 3 costs 280, level 4 would cost 420.
        canvas.raiseSkill(0);
        // Traced: 480 − 180 = 300 takes the skill from level 2 to 3, then 300 − 280 = 20 takes it
        // to 4, and 20 < 420 stops the loop. The leftover 20 goes to slot 26 and slotCounts[0],
        // and slot 31 grows by the 300 added, from 5 to 305.
        assertEquals(4, HighScoreStore.getScore(8));
        assertEquals(20, HighScoreStore.getScore(26));
        assertEquals(20, MenuCanvas.slotCounts[0]);
        assertEquals(305, HighScoreStore.getScore(31));
        assertEquals(2, canvas.skillGains[0]);
        // Strength sits at its cap 200 and vitality one under its cap 150: neither moves, though
        // the gains shown still count each step.
        assertEquals(200, HighScoreStore.getScore(13));
        assertEquals(149, HighScoreStore.getScore(14));
        assertEquals(2, canvas.statGains[0]);
        assertEquals(4, canvas.statGains[1]);
    }
}
