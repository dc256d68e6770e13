/*
 * Starts the QDog MIDlet inside MicroEmulator's headless host, with an in-memory record store, and
 * works its screens from the test thread. Every helper after start reads the shown screen through
 * current(), which needs QDogMIDlet.instance, so start or startToMenu must run first. key calls
 * the shown screen's keyPressed by reflection and sleeps briefly after each code. waitFor polls a
 * condition and fails the test past its deadline. The reflection helpers read private fields and
 * commands of the app's classes.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import QDog.QDogMIDlet;

/** Starts the MIDlet in MicroEmulator's Headless host and works its screens as a player would. */
final class Emu {
    /**
     * STAR and POUND are the character codes of '*' and '#'; the negative codes go to keyPressed
     * as they stand.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            FIRE = -5, STAR = 42, POUND = 35;

    static void start(String... jad) {
        // Any JAD path after the first is ignored; the first is handed over with --propertiesjad,
        // so the MIDlet can read its properties.
        String[] args = jad.length == 0
                ? new String[] {"--rms", "memory", "--appclassloader", "system", "QDog.QDogMIDlet"}
                : new String[] {"--rms", "memory", "--propertiesjad", jad[0], "--appclassloader",
                    "system", "QDog.QDogMIDlet"};
        Headless.main(args);
        // Both parts are needed, because current() dereferences the instance through
        // Display.getDisplay.
        waitFor("the MIDlet", () -> QDogMIDlet.instance != null && current() != null, 5000);
    }

    /** Starts the MIDlet and waits out the splash to the main menu. */
    static void startToMenu(String... jad) {
        start(jad);
        waitFor("the main menu", () -> GameScreen.screenMode == 0, 8000);
    }

    static Displayable current() {
        return Display.getDisplay(QDogMIDlet.instance).getCurrent();
    }

    static void key(int... codes) {
        for (int code : codes) {
            Object screen = current();
            try {
                // getMethod finds only public methods, so a screen without a public
                // keyPressed(int) fails here with the key code and the screen in the message.
                screen.getClass().getMethod("keyPressed", int.class).invoke(screen, code);
            } catch (Exception e) {
                throw new AssertionError("keyPressed " + code + " on " + screen, e);
            }
            // The 60 ms gap lets the app handle one key before the next arrives.
            pause(60);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a false condition, so a condition that already
            // holds returns at once, even with millis 0.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; current screen " + current());
            }
            pause(20);
        }
    }

    /** Waits for the GameScreen in the given mode. */
    static GameScreen screen(int mode) {
        // The static mode alone is not enough, since it can change before the GameScreen is the
        // shown Displayable.
        waitFor("GameScreen mode " + mode, () -> current() instanceof GameScreen
                && GameScreen.screenMode == mode, 5000);
        return (GameScreen) current();
    }

    static <T> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()), 5000);
        pause(100); // showNotify may still be running
        return type.cast(current());
    }

    /** Fills the form's text field number index. */
    static void type(int index, String text) {
        ((TextField) waitForScreen(InputForm.class).get(index)).setString(text);
    }

    /** Runs the current form's own command: "okCommand" or "backCommand". */
    static void command(String name) {
        InputForm form = waitForScreen(InputForm.class);
        try {
            // getDeclaredField sees only fields declared in InputForm itself; commandAction is
            // then called directly rather than through a key.
            Field field = InputForm.class.getDeclaredField(name);
            field.setAccessible(true);
            form.commandAction((Command) field.get(form), form);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Re-setting the flag keeps the interrupt visible, but each later sleep then throws at
            // once, so waits turn into busy polling.
            Thread.currentThread().interrupt();
        }
    }

    private Emu() {
    }
}
