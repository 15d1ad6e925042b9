import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menus, options, help, credits, game starts, pause menu, save and sound, and the rules under them. */
public class MenuTest extends Harness {
    private static int cursor() throws Exception {
        return num("Resources", "menuCursor");
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) get("Resources", name);
    }

    private static int[] progress() throws Exception {
        return (int[]) get("Resources", "progress");
    }

    @Test
    public void mainMenuMovesAndWraps() throws Exception {
        toMenu(false);
        assertEquals(0, cursor());
        press(UP);
        // Six items: UP from the first wraps to the last, index 5.
        assertEquals(5, cursor());
        press(DOWN);
        assertEquals(0, cursor());
        press(DOWN);
        assertEquals(1, cursor());
    }

    @Test
    public void optionsToggleSoundAndVibrateByFireAndByLeftRight() throws Exception {
        toMenu(true);
        press(DOWN, FIRE);
        assertSame(get("Resources", "menuOptions"), get("Resources", "menuItems"));
        press(FIRE);
        // Each FIRE, RIGHT or LEFT on Sound flips it rather than setting a fixed value.
        assertEquals(false, flag("soundOn"));
        press(RIGHT);
        assertEquals(true, flag("soundOn"));
        press(LEFT);
        assertEquals(false, flag("soundOn"));
        press(DOWN);
        final boolean vibrate = flag("vibrateOn");
        press(FIRE);
        assertEquals(!vibrate, flag("vibrateOn"));
        press(LEFT);
        assertEquals(vibrate, flag("vibrateOn"));
        // The third item leads back to the main menu.
        press(DOWN, FIRE);
        assertSame(get("Resources", "menuMain"), get("Resources", "menuItems"));
    }

    @Test
    public void helpPagesTurnWithinTheirRangeAndReturn() throws Exception {
        toMenu(false);
        press(DOWN, DOWN, FIRE);
        waitState(21);
        press(LEFT);
        // LEFT on the first help page stays there; RIGHT stops at page 8.
        assertEquals(0, cursor());
        for (int page = 1; page <= 9; ++page) {
            press(RIGHT);
            assertEquals(Math.min(page, 8), cursor());
        }
        press(FIRE);
        waitState(11);
    }

    @Test
    public void creditsRunAndReturnOnAKey() throws Exception {
        toMenu(false);
        press(DOWN, DOWN, DOWN, FIRE);
        waitState(20);
        // The key is pressed only once the first page is drawn.
        waitFor("first page", () -> num("Resources", "frameTick") > 16 && get(canvas(), "lineImages") != null);
        press(FIRE);
        waitState(11);
    }

    @Test
    public void newGameShowsTheIntroThenPlaysLevelOne() throws Exception {
        toMenu(false);
        press(FIRE, FIRE);
        // A new game passes through the intro (15) before play (12).
        waitState(15);
        waitState(12);
        assertEquals(0, num("Resources", "levelIndex"));
        assertEquals(0, progress()[2]);
    }

    @Test
    public void levelChoiceIsBoundedByProgressUntilTheUnlock() throws Exception {
        toMenu(false);
        final int reached = progress()[0];
        // a wrong key (0) resets the sequence
        press('1', '9', '0', '3', '7', '1');
        assertEquals(0, progress()[1]);
        press(FIRE, DOWN, FIRE);
        assertSame(get("Resources", "menuLevel"), get("Resources", "menuItems"));
        for (int i = 0; i < reached; ++i) {
            press(RIGHT);
        }
        assertEquals(0, num("Resources", "levelIndex"));
        press(DOWN, FIRE, DOWN, FIRE);
        press('0', '1', '9', '3', '7', '1');
        assertEquals(1, progress()[1]);
        // The unlock sets progress[1] and opens all seven levels.
        assertEquals(7, progress()[0]);
        press(FIRE, DOWN, FIRE, LEFT);
        // LEFT from level 0 wraps to the last level, 6.
        assertEquals(6, num("Resources", "levelIndex"));
        press(FIRE);
        waitState(12);
        assertEquals(6, num("Resources", "levelIndex"));
    }

    @Test
    public void pauseMenuResumesRestartsTogglesQuitsAndExits() throws Exception {
        toMenu(true);
        newGame();
        press(SOFT_RIGHT);
        waitState(16);
        press(DOWN, DOWN, FIRE);
        assertEquals(false, flag("soundOn"));
        press(DOWN);
        final boolean vibrate = flag("vibrateOn");
        press(RIGHT);
        assertEquals(!vibrate, flag("vibrateOn"));
        press(UP, UP, UP, FIRE);
        waitState(12);
        // restart: refused once with the left soft key, then taken
        press(SOFT_RIGHT, DOWN, FIRE);
        // 23 asks for confirmation; the left soft key refuses and returns to the pause menu (16).
        waitState(23);
        press(SOFT_LEFT);
        waitState(16);
        press(DOWN, FIRE, SOFT_RIGHT);
        // Accepted, a restart plays the intro again.
        waitState(15);
        waitState(12);
        // Quit leads back to the main menu.
        press(SOFT_RIGHT, UP, UP, FIRE, SOFT_RIGHT);
        waitState(11);
        newGame();
        press(SOFT_RIGHT, UP, FIRE);
        exitWith(SOFT_RIGHT);
        // Exit from the pause menu destroys the MIDlet and leaves state -1.
        assertEquals(-1, state());
    }

    @Test
    public void settingsAndStartCountSurviveARestart() throws Exception {
        toMenu(false);
        press(DOWN, FIRE, DOWN, FIRE);
        final boolean vibrate = flag("vibrateOn");
        final int starts = progress()[4];
        // back, then Exit saves the record
        press(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
        waitState(23);
        toMenu(true);
        assertEquals(vibrate, flag("vibrateOn"));
        // Each start counts once in progress[4].
        assertEquals(starts + 1, progress()[4]);
    }

    @Test
    public void theRecordHoldsTwentyFourBytesWithTheSumOfTheTimesLast() throws Exception {
        toMenu(false);
        final int[] slots = (int[]) get("Resources", "recordSlots");
        // 65535 marks a slot with no time.
        java.util.Arrays.fill(slots, 65535);
        slots[0] = 300;
        slots[2] = 45;
        // Exit saves the record
        press(UP, UP, FIRE);
        waitState(23);
        final RecordStore store = RecordStore.openRecordStore("SCPT", false);
        final byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(24, record.length);
        // Each slot is two bytes, low byte first, at offset 2 × slot.
        assertEquals(300, (record[0] & 0xFF) | (record[1] & 0xFF) << 8);
        assertEquals(65535, (record[2] & 0xFF) | (record[3] & 0xFF) << 8);
        // 300 + 45 = 345: slots at 65535 add nothing.
        assertEquals(345, (record[14] & 0xFF) | (record[15] & 0xFF) << 8);
        assertEquals(progress()[0], record[16]);
        assertEquals(0, record[21]);
        // Byte 16 holds the reached level and byte 23 the vibrate flag.
        assertEquals(flag("vibrateOn") ? 1 : 0, record[23]);
    }

    @Test
    public void theTitleChoiceWinsOverTheSavedSound() throws Exception {
        toMenu(false);
        toMenu(true);
        // The sound answer on the title screen overrides the stored setting.
        assertEquals(true, flag("soundOn"));
        toMenu(false);
        assertEquals(false, flag("soundOn"));
    }

    @Test
    public void aSoundRequestStartsItsPlayerOnlyWithSoundOn() throws Exception {
        toMenu(false);
        press(DOWN);
        frames(10);
        // With sound off a request leaves currentSound at -1.
        assertEquals(-1, num(get("SoundManager", "instance"), "currentSound"));
        toMenu(true);
        frames(10);
        press(DOWN);
        waitFor("sound 1", () -> num(get("SoundManager", "instance"), "currentSound") == 1);
        final Object[] players = (Object[]) get(get("SoundManager", "instance"), "players");
        assertNotEquals(null, players[1]);
        // runQueue is called again and again: a stopped queue is run twice and asked for a sound
        // before it resumes
        final Object sound = get("SoundManager", "instance");
        call(sound, "pause");
        call(sound, "runQueue");
        call(sound, "runQueue");
        call(sound, "playSound", 3, true, 100);
        call(sound, "resume");
        call(sound, "playSound", 3, true, 100);
        waitFor("sound 3", () -> num(sound, "currentSound") == 3);
    }
}
