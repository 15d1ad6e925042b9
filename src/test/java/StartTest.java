import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The start, an interruption and the exit. */
public class StartTest extends Harness {
    @Test
    public void startShowsSplashSoundQuestionLogoAndMenuWithVersion() throws Exception {
        restart();
        waitFor("splash", () -> state() == 0 && get("Resources", "texts") != null);
        waitState(1);
        // Bank 9 holds 25 texts with the sound question at 20..24, so more than 24 means it is
        // loaded.
        waitFor("sound question", () -> state() == 25 && ((Object[]) get("Resources", "texts")).length > 24);
        assertTrue(new String((byte[]) ((Object[]) get("Resources", "texts"))[20]).length() > 0);
        // The right soft key answers the sound question.
        press(SOFT_RIGHT);
        waitState(10);
        waitFor("menu", () -> state() == 11);
        // The version comes from the application descriptor.
        assertEquals("1.0.0", ((MIDlet) get("cMIDlet", "midlet")).getAppProperty("MIDlet-Version"));
    }

    @Test
    public void interruptionDuringPlayBringsThePauseMenu() throws Exception {
        toMenu(false);
        newGame();
        deliver("hideNotify");
        assertEquals(true, get("Resources", "paused"));
        assertEquals(16, state());
        // The game's showNotify sets itself current again, which MicroEmulator answers with one
        // more hideNotify; so only the return itself is looked at here.
        deliver("showNotify");
        assertEquals(16, state());
        // Keys held when play was interrupted are cleared on return.
        assertEquals(0, num("Resources", "pressedKeys"));
    }

    @Test
    public void exitFromTheMenuSavesAndDestroys() throws Exception {
        toMenu(true);
        // Options, vibrate off, back, then down to Exit.
        press(DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
        waitState(23);
        exitWith(SOFT_RIGHT);
        assertEquals(-1, state());
        assertEquals(true, get(canvas(), "exited"));
        // A fresh start reads the saved settings, so vibrate stays off.
        restart();
        waitState(25);
        assertEquals(false, get("Resources", "vibrateOn"));
    }
}
