/*
 * Runs the online features (activation, naming, upload, ranking, mailbox, retrieval, rename)
 * against an HTTP server that the tests start, and later stop, on a loopback port written into a
 * temporary JAD. The tests run in name order and build on each other. Test a runs before any
 * server exists, b starts it and stores the account in slots 17 and 18 that later tests read, d's
 * upload feeds e's ranking and g's retrieval, and j stops the server. Screens are driven by keys,
 * and the subState field of the shown GameScreen is polled to tell when a request has ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import QDog.QDogMIDlet;
import qdog.server.GameServer;

/** The online jobs against the server stand-in, which the tests start on a free loopback port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * One port, chosen once, serves both the JAD written at class start and the server started
     * later in test b.
     */
    static int port;
    static HttpServer server;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the operating system pick a free port, and the socket closes right away so
        // GameServer can bind it later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // deleteOnExit removes the JAD only when the JVM ends, which is after the emulator has
        // read it.
        File jad = File.createTempFile("qdog", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // QDog-Server and QDog-Gateway both point at the same loopback port, so one server
            // answers both.
            out.write("MIDlet-1: QDog, , QDog.QDogMIDlet\nMIDlet-Name: QDog\nMIDlet-Vendor: QDog\n"
                    + "MIDlet-Version: 3.1.12\nQDog-Server: 127.0.0.1:" + port
                    + "\nQDog-Gateway: 127.0.0.1:" + port + "\n");
        }
        Emu.startToMenu(jad.getPath());
    }

    @AfterClass
    public static void stop() {
        // server stays null if test b never ran, and test j sets it back to null after stopping
        // it.
        if (server != null) {
            server.stop(0);
        }
    }

    /** From the main menu: 我的Qdog. */
    static void myDog() {
        Emu.screen(0);
        // The main menu's second entry leads to the dog screens: the name form before a dog
        // exists, otherwise screen mode 2.
        Emu.key(Emu.DOWN, Emu.FIRE);
    }

    /** From the main menu, the ranking of mode 1; returns its screen once the request ended. */
    static GameScreen ranking() {
        Emu.screen(0);
        // FIRE opens the game list, DOWN FIRE opens mode 1's menu, and the third entry of that
        // menu opens the ranking, screen mode 4.
        Emu.key(Emu.FIRE, Emu.DOWN, Emu.FIRE);
        Emu.waitForScreen(MenuCanvas.class);
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        GameScreen ranking = Emu.screen(4);
        // subState stays 0 while the request is pending, so any other value means it has ended.
        Emu.waitFor("the ranking's answer", () -> (Integer) Emu.field(ranking, "subState") != 0, 10000);
        return ranking;
    }

    static void leaveRanking() {
        // Three steps back: ranking to mode menu, to game list, to main menu.
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitForScreen(MenuCanvas.class);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.screen(5);
        Emu.key(Emu.RIGHT_SOFT);
    }

    static int subState() {
        // Emu.field looks the field up on the shown screen's own class, so a screen without
        // subState fails the test.
        return (Integer) Emu.field(Emu.current(), "subState");
    }

    @Test
    public void a_withoutServerActivationFailsAndRankingAsksToActivate() {
        ranking();
        // With no account stored the ranking ends in subState 3, the notice to activate, rather
        // than 2, the failure shown in test j.
        assertEquals("the notice to activate", 3, subState());
        leaveRanking();
        myDog();
        Emu.key(Emu.DOWN, Emu.FIRE);
        // The longer wait leaves time for the connection attempt to fail with nothing listening on
        // the port.
        Emu.waitFor("the failure", () -> subState() == 3, 20000);
        assertTrue(!GameScreen.isActivated());
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void b_activateStoresTheAccount() throws IOException {
        // The server starts only now, so activation reaches it.
        server = GameServer.start(port);
        myDog();
        Emu.key(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the success", () -> subState() == 2, 10000);
        assertTrue(GameScreen.isActivated());
        // The server's answer is stored as the account: its id in slot 17 and a six-character
        // password in slot 18.
        assertEquals("10001", HighScoreStore.getName(17));
        assertEquals(6, HighScoreStore.getName(18).length());
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void c_nameFormRefusesEmptyAndInvalidNamesAndStoresTheDog() {
        myDog();
        Emu.waitForScreen(InputForm.class);
        // An empty name leaves the form shown with its error message set, and no dog is stored.
        Emu.command("okCommand");
        assertEquals("名字不能为空", Emu.waitForScreen(InputForm.class).errorMessage);
        // The '|' character counts as an invalid symbol.
        Emu.type(0, "a|b");
        Emu.command("okCommand");
        assertEquals("名字不能含有无效符号", ((InputForm) Emu.current()).errorMessage);
        Emu.type(0, "旺财");
        ((ChoiceGroup) ((InputForm) Emu.current()).get(1)).setSelectedIndex(1, true);
        Emu.command("okCommand");
        Emu.screen(2);
        assertEquals("旺财", HighScoreStore.getName(36));
        assertEquals(1, HighScoreStore.getScore(36));
        assertEquals(1, HighScoreStore.getScore(37));
    }

    @Test
    public void d_uploadStoresTheServersAnswer() {
        // A best score of 7 for mode 1 is what the ranking in test e shows as the own entry.
        HighScoreStore.recordScore(1, 7, "game1");
        // A dog that played here: skill 0 at level 1 with 30 left of 130 gained.
        HighScoreStore.recordScore(8, 1, "skill0");
        HighScoreStore.recordScore(26, 30, "exp0");
        HighScoreStore.recordScore(31, 130, "skillAdd");
        Emu.screen(2);
        Emu.key(Emu.DOWN, Emu.FIRE);
        // subState 1 means the upload is still running; 2 is success.
        Emu.waitFor("the upload's end", () -> subState() != 1, 10000);
        assertEquals(2, subState());
        // The answer sets the dog id in slot 38 and puts strength back to 20, keeps skill 0 at
        // level 1 with 30 experience, and clears the pending gain in slot 31 to 0.
        assertEquals(1, HighScoreStore.getScore(38));
        assertEquals(20, HighScoreStore.getScore(13));
        assertEquals(1, HighScoreStore.getScore(8));
        assertEquals(30, HighScoreStore.getScore(26));
        assertEquals(0, HighScoreStore.getScore(31));
        Emu.key(Emu.RIGHT_SOFT, Emu.RIGHT_SOFT);
    }

    @Test
    public void e_rankingShowsTheTopFiveWithTheOwnEntry() {
        GameScreen ranking = ranking();
        assertEquals(1, subState());
        StringBuffer[] names = (StringBuffer[]) Emu.field(ranking, "columns");
        StringBuffer[] values = (StringBuffer[]) Emu.field(ranking, "rankValues");
        // Only this account has a score, so the own entry ranks first with 7 and the next name row
        // stays empty.
        assertEquals(HighScoreStore.getName(17), names[0].toString());
        assertEquals("7", values[0].toString());
        assertEquals("1", values[5].toString());
        assertEquals("", names[1].toString());
        assertEquals(7, Emu.field(ranking, "localScore"));
        leaveRanking();
    }

    @Test
    public void f_mailboxSendsReadsAndDeletesMail() {
        myDog();
        Emu.screen(2);
        // The third entry of screen 2 opens the mailbox, screen mode 6, and subState 1 means its
        // inbox has arrived.
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the mailbox", () -> GameScreen.screenMode == 6 && subState() == 1, 10000);
        assertEquals(0, Emu.field(Emu.current(), "mailCount"));
        // DOWN FIRE opens the form for a new mail: field 0 takes the recipient, here the account
        // itself, and field 1 the text.
        Emu.key(Emu.DOWN, Emu.FIRE);
        Emu.type(0, HighScoreStore.getName(17));
        Emu.type(1, "你好 dog");
        Emu.command("okCommand");
        GameScreen mailbox = Emu.screen(6);
        // A full inbox: 19 more.
        for (int i = 0; i < 19; i++) {
            Emu.key(Emu.FIRE);
            Emu.type(0, HighScoreStore.getName(17));
            Emu.type(1, "m" + i);
            Emu.command("okCommand");
            Emu.screen(6);
        }

        // The inbox is fetched again when the mailbox opens.
        Emu.key(Emu.RIGHT_SOFT, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the mailbox", () -> GameScreen.screenMode == 6 && subState() == 1, 10000);
        assertEquals(20, Emu.field(mailbox, "mailCount"));
        Emu.key(Emu.FIRE);
        assertEquals(2, subState());
        Emu.key(Emu.FIRE);
        // Opening a mail shows its text in an Alert; the test then puts the mailbox back directly
        // rather than dismissing the Alert.
        Alert mail = Emu.waitForScreen(Alert.class);
        assertEquals("你好 dog", mail.getString());
        Display.getDisplay(QDogMIDlet.instance).setCurrent(mailbox);

        Emu.waitForScreen(GameScreen.class);
        Emu.key(Emu.RIGHT_SOFT, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        // The options menu's third entry sets subState 5, and FIRE there removes the selected mail
        // locally, dropping the count to 19.
        assertEquals(5, subState());
        Emu.key(Emu.FIRE);
        assertEquals(19, Emu.field(mailbox, "mailCount"));
        Emu.key(Emu.UP, Emu.FIRE);
        // UP FIRE sends the queued deletion, and subState 7 marks that it was sent.
        Emu.waitFor("the deletion", () -> subState() == 7, 10000);
        // The deletion sent, nothing is queued: sending all again does nothing.
        Emu.key(Emu.RIGHT_SOFT, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.UP, Emu.FIRE);
        assertEquals(5, subState());
        // After a reopen the server's inbox also counts 19, which shows that the deletion reached
        // it.
        Emu.key(Emu.RIGHT_SOFT, Emu.RIGHT_SOFT, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the mailbox", () -> GameScreen.screenMode == 6 && subState() == 1, 10000);
        assertEquals(19, Emu.field(mailbox, "mailCount"));
        Emu.key(Emu.RIGHT_SOFT, Emu.RIGHT_SOFT);
    }

    @Test
    public void g_retrieveRefusesAWrongPasswordAndCopiesTheAccountsDog() {
        String user = HighScoreStore.getName(17), password = HighScoreStore.getName(18);
        // Strength and the dog's name are changed first, so the retrieval can be seen overwriting
        // them.
        HighScoreStore.recordScore(13, 99, "str");
        HighScoreStore.recordScore(36, 1, "other");
        myDog();
        Emu.screen(2);
        // The first entry of screen 2, reached by two UPs, opens the login form, and OK with empty
        // fields leaves it shown.
        Emu.key(Emu.UP, Emu.UP, Emu.FIRE);
        InputForm login = Emu.waitForScreen(InputForm.class);
        Emu.command("okCommand");
        assertEquals(login, Emu.current());
        Emu.type(0, user);
        Emu.type(1, "1");
        Emu.command("okCommand");
        Alert alert = Emu.waitForScreen(Alert.class);
        // The Alert can appear before the answer does, so the test polls its text until the
        // refusal arrives.
        Emu.waitFor("the refusal", () -> alert.getString().startsWith("您的ID或密码错误"), 10000);
        Display.getDisplay(QDogMIDlet.instance).setCurrent(login);

        Emu.type(1, password);
        Emu.command("okCommand");
        Emu.screen(7);
        // lastDogIndex is 1 for this account at this point.
        assertEquals(1, Emu.field(Emu.current(), "lastDogIndex"));
        Emu.key(Emu.FIRE);
        assertEquals(1, subState());
        // FIRE copies the selected dog, restoring the uploaded strength 20, the name and 30
        // experience.
        assertEquals(20, HighScoreStore.getScore(13));
        assertEquals("旺财", HighScoreStore.getName(36));
        assertEquals(30, HighScoreStore.getScore(26));
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void h_renameStoresTheNewName() {
        myDog();
        Emu.screen(2);
        Emu.key(Emu.UP, Emu.FIRE);
        Emu.type(0, "Lucky");
        Emu.command("okCommand");
        Emu.screen(2);
        assertEquals("Lucky", HighScoreStore.getName(36));
        // Slot 38, the dog id, is nonzero after the rename.
        assertNotEquals(0, HighScoreStore.getScore(38));
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void i_retrieveListsFiveDogsOfAnAccountWithSix() {
        myDog();
        Emu.screen(2);
        Emu.key(Emu.DOWN);
        for (int i = 0; i < 5; i++) {
            // Zeroing the dog id before each upload makes every pass store another dog on the
            // server.
            HighScoreStore.recordScore(38, 0, "dogid");
            Emu.key(Emu.FIRE);
            Emu.waitFor("the upload's end", () -> subState() == 2, 10000);
            Emu.key(Emu.RIGHT_SOFT);
        }
        Emu.key(Emu.UP, Emu.UP, Emu.UP, Emu.FIRE);
        Emu.type(0, HighScoreStore.getName(17));
        Emu.type(1, HighScoreStore.getName(18));
        Emu.command("okCommand");
        Emu.screen(7);
        // The list's last index is 5, even though the account holds more dogs than the list shows.
        assertEquals(5, Emu.field(Emu.current(), "lastDogIndex"));
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void j_rankingWithoutServerShowsItsFailure() {
        server.stop(0);
        // Setting it to null makes stop() skip the server at class end.
        server = null;
        ranking();
        assertEquals("the failure notice", 2, subState());
        leaveRanking();
    }
}
