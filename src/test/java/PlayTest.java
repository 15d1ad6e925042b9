/*
 * Exercises levels, tile layers, sprite decoding, pak containers and live play by driving the
 * running game through Harness and checking its fields by reflection. Every test first reaches the
 * menu with toMenu(false), then starts a level and moves the hero with held keys or teleports.
 * Play is checked by waiting on game fields rather than by fixed frame counts. Positions are fixed
 * point with 8 fractional bits, and map cells are 8 pixels, so cell n's centre is pixel n * 8 + 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

/** Levels, the map and its view, and everything in play up to the exit or a capture, and the rules under them. */
public class PlayTest extends Harness {
    /**
     * Drops the 8 fractional bits of the hero's fixed-point x, so a posX of 25600 reads as pixel
     * 100.
     */
    private static int x() throws Exception {
        return num(player(), "posX") >> 8;
    }

    /**
     * The tests test single bits of this value, such as 0x8 while the hero is hidden and 0x1 once
     * a guard is down or a sensor is switched off.
     */
    private static int flags(Object sprite) throws Exception {
        return num(sprite, "flags");
    }

    /**
     * The last layer is the one the door test reads and the level 4 test compares before and after
     * a hero switch.
     */
    private static byte[] lastLayer() throws Exception {
        final Object[] layers = (Object[]) get(get("Resources", "level"), "layers");
        return (byte[]) get(layers[layers.length - 1], "tiles");
    }

    /**
     * Reads a named field of the current level, such as "viewX", the left edge of the view in
     * pixels.
     */
    private static int view(String axis) throws Exception {
        return num(get("Resources", "level"), axis);
    }

    /**
     * Captured before a retry and compared after it, so the retry must leave both tilesets on the
     * palette they started with.
     */
    private static Object[] tilesetPalettes() throws Exception {
        final Object[] tilesets = (Object[]) get("Resources", "tilesets");
        return new Object[] {get(tilesets[0], "currentPalette"), get(tilesets[1], "currentPalette")};
    }

    @Test
    public void everyLevelLoadsWithAHeroAGuardAndAnExit() throws Exception {
        toMenu(false);
        // Levels 0 to 6; each round returns to the menu so the next startLevel begins from the
        // same state.
        for (int n = 0; n < 7; ++n) {
            startLevel(n);
            final Object exitBank = ((Object[]) get("Resources", "spriteBanks"))[15];
            boolean guard = false, exit = false;
            for (Object[] slot : (Object[][]) get("Resources", "spriteSlots")) {
                for (Object s : slot) {
                    // Accumulates over every slot and skips empty ones. A guard is a sprite in
                    // mode 2 with bit 0x10000 clear, and an exit is a sprite drawn from sprite
                    // bank 15.
                    guard |= s != null && num(s, "mode") == 2 && (flags(s) & 0x10000) == 0;
                    exit |= s != null && get(s, "sprite") == exitBank;
                }
            }
            assertEquals(1, num(player(), "mode"));
            assertTrue("guard on level " + n, guard);
            assertTrue("exit on level " + n, exit);
            // pause, main menu, yes
            press(SOFT_RIGHT, UP, UP, FIRE, SOFT_RIGHT);
            waitMenu();
        }
    }

    private static Object layer(InputStream in) throws Exception {
        // Builds a TileLayer by reflection, so any exception from the loader arrives wrapped in
        // InvocationTargetException.
        return game("TileLayer").getConstructor(InputStream.class, int.class).newInstance(in, 1);
    }

    private static InputStream firstLayer() throws Exception {
        // Each call reopens levels.pak and seeks entry 0, giving a fresh stream at the first
        // layer.
        call("Resources", "loadPak", new String("/levels.pak"));
        call("Resources", "seekEntry", 0);
        return (InputStream) get("Resources", "resourceStream");
    }

    @Test
    public void aLayerLoadsWholeFromShortReadsFailsWhenCutAndHasClassesWithoutAPaletteBlock() throws Exception {
        toMenu(false);
        // Reference tiles from an ordinary read, which the short-read copy must match byte for
        // byte.
        final byte[] tiles = (byte[]) get(layer(firstLayer()), "tiles");
        // a stream that gives at most three bytes a read, as unbuffered ones may
        final InputStream few = new FilterInputStream(firstLayer()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertArrayEquals(tiles, (byte[]) get(layer(few), "tiles"));
        // Only the first 40 bytes of the layer, so loading must fail instead of returning a
        // partial layer.
        final byte[] cut = new byte[40];
        new DataInputStream(firstLayer()).readFully(cut);
        assertThrows(InvocationTargetException.class, () -> layer(new ByteArrayInputStream(cut)));
        // mode 10, 8 x 8 tiles, no tile classes, cells only: one cell of frame 3
        final Object plain = layer(new ByteArrayInputStream(new byte[] {10, 8, 8, 0, 0, 0x10, 1, 0, 1, 0, 3}));
        assertEquals(0, call(plain, "getPaletteIndex", 0));
    }

    @Test
    public void aFrameLargerThanTheSharedPixelBufferDecodes() throws Exception {
        toMenu(false);
        // flags 0x410: one 40 x 40 frame, 4 index bits, frame offsets; a palette of two entries
        // and 100 runs of 16 pixels in colour 1
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x10, 0x04, 0, 0, 40, 40, 1, 4, 100, 0, 1, 2, 0, 0, -1, -1});
        // Each 0xF1 byte is one run of 16 pixels in colour 1, so 100 runs give 40 * 40 = 1600
        // pixels, more than the 1280 that MakePaks allows a frame.
        for (int i = 0; i < 100; ++i) {
            out.write(0xF1);
        }
        out.write(new byte[] {0, 0});
        final Object sprite = game("Sprite").getConstructor().newInstance();
        call(sprite, "load", new ByteArrayInputStream(out.toByteArray()));
        call(sprite, "decode", 0, 1600);
        // The last of the 1600 pixels must have been written, which shows the buffer grew to hold
        // the whole frame.
        assertEquals(-1, ((int[]) get("Sprite", "pixelBuffer"))[1599]);
    }

    @Test
    public void anEntryPastTheEndLeavesTheStreamAndEveryLastEntryHasItsSize() throws Exception {
        toMenu(false);
        for (String pak : new String[] {"/actions.pak", "/fonts.pak", "/levels.pak", "/scripts.pak", "/sounds.pak",
                "/sprites.pak", "/sprites_fonts.pak", "/texts.pak", "/tilesets.pak"}) {
            assertEquals(true, call("Resources", "loadPak", new String(pak)));
            final int count = num("Resources", "entryCount");
            final int[] sizes = (int[]) get("Resources", "entrySizes");
            // Entry count - 2 is the last real entry and must have a size; count - 1 is the empty
            // end marker.
            assertTrue(pak, sizes[count - 2] > 0);
            assertEquals(0, sizes[count - 1]);
            set("Resources", "resourceStream", null);
            call("Resources", "seekEntry", count);
            call("Resources", "seekEntry", -1);
            assertNull(get("Resources", "resourceStream"));
        }
    }

    @Test
    public void theHeroMovesHidesStopsAtAWallAndTheHudFollows() throws Exception {
        toMenu(false);
        newGame();
        final int start = x();
        hold(RIGHT);
        waitFor("hidden", () -> (flags(player()) & 0x8) != 0);
        assertTrue(x() > start);
        waitFor("hud eye", () -> ((int[]) get(canvas(), "hudCache"))[1] == 1);
        // the wall at column 13 stops a 6-pixel box stepping 2 pixels at x 100
        waitFor("wall", () -> x() == 100);
        // The key stays held for three more frames to show the wall still holds the hero at 100.
        frames(3);
        release(RIGHT);
        assertEquals(100, x());
        // Once the hero is off the hiding place, the hidden bit must clear.
        assertEquals(0, flags(player()) & 0x8);
        // money at (6, 2) is taken on touch
        teleport(6, 2);
        // Prop 6 is checked against 25, the amount of the money at (6, 2) on the first level.
        waitFor("money", () -> prop(player(), 6) == 25);
        assertEquals(60, ((int[]) get(canvas(), "hudCache"))[0]);
    }

    @Test
    public void theViewFlipsAScreenAndGuardsThereAreAlertedInOverdriveThenCalmed() throws Exception {
        toMenu(false);
        newGame();
        final Object guard = sprite(20);
        // Row 9 is open through column 13, so holding right crosses into the second screen, whose
        // view starts at 14 cells * 8 = 112.
        teleport(12, 9);
        set("Resources", "energy", 1000);
        set("Resources", "overdrive", true);
        hold(RIGHT);
        waitFor("flip", () -> view("viewX") == 112);
        release(RIGHT);
        // With overdrive on, a guard on the newly shown screen must reach state 3 with prop 12 at
        // 503.
        waitFor("chasing", () -> prop(guard, 5) == 3 && prop(guard, 12) == 503);
        // back on the first screen while overdrive drains
        teleport(10, 9);
        waitFor("drained", () -> !(Boolean) get("Resources", "overdrive") && view("viewX") == 0);
        // The guard keeps state 3 while the view is on the other screen.
        assertEquals(3, prop(guard, 5));
        teleport(15, 9);
        // Only when its screen is shown again does the guard drop back to 0 in both props.
        waitFor("calm on the new screen", () -> view("viewX") == 112 && prop(guard, 5) == 0 && prop(guard, 12) == 0);
    }

    @Test
    public void boundsHoldTheViewAndKind3SwitchesToTheOtherHeroLeavingTheMap() throws Exception {
        toMenu(false);
        startLevel(3);
        final Object first = player();
        final byte[] map = lastLayer().clone();
        // Column 20 lies on the right screen, yet the view must stay at 0 because the level's
        // start script limits it to the left screen.
        teleport(20, 9);
        frames(4);
        assertEquals(0, view("viewX"));
        // (11, 2) lies inside the radio trigger, which switches the player to hero 2 and widens
        // the view.
        teleport(11, 2);
        waitFor("second hero", () -> num(player(), "id") == 2);
        waitFor("camera on hero 2", () -> view("viewX") == 112);
        final int before = x();
        hold(RIGHT);
        waitFor("hero 2 moves", () -> x() > before + 6);
        release(RIGHT);
        // The first hero must stay where it was teleported: cell 11's centre, 11 * 8 + 4 = 92.
        assertEquals(11 * 8 + 4, num(first, "posX") >> 8);
        assertArrayEquals(map, lastLayer());
    }

    @Test
    public void aScriptOpensTheDoorAndTheHeroPassesWhereItWasStopped() throws Exception {
        toMenu(false);
        startLevel(1);
        teleport(11, 6);
        hold(RIGHT);
        // Fifteen frames of holding right reach the closed door at column 13, which stops the hero
        // at 100.
        frames(15);
        release(RIGHT);
        assertEquals(100, x());
        // (11, 1) lies inside the switch trigger whose scripts copy the open door onto the map.
        teleport(11, 1);
        // The layer is 28 cells wide and row-major, so 13 + 28 * 6 is cell (13, 6); frame 4 is the
        // open door.
        waitFor("door open", () -> lastLayer()[13 + 28 * 6] == 4 && lastLayer()[13 + 28 * 7] == 4);
        teleport(11, 6);
        hold(RIGHT);
        waitFor("through the door", () -> x() > 120);
        release(RIGHT);
    }

    @Test
    public void aGuardPatrolsSeesTheHeroAndShouts() throws Exception {
        toMenu(false);
        newGame();
        teleport(20, 12);
        final Object guard = sprite(20);
        final int x = num(guard, "posX");
        waitFor("patrol", () -> num(guard, "posX") != x);
        // The patrol runs along row 2, so y stays at 2 * 8 + 4 = 20 while x changes.
        assertEquals(2 * 8 + 4, num(guard, "posY") >> 8);
        final int bank = num("Resources", "bank");
        final int energy = num("Resources", "energy");
        // Three cells below the guard in its own column, close enough to be seen.
        teleport(cellX(guard), 5);
        waitFor("seen", () -> prop(guard, 5) == 4);
        // Being seen adds 250 >> 2 = 62 to the bank.
        assertEquals(bank + (250 >> 2), num("Resources", "bank"));
        assertTrue(num("Resources", "energy") > energy);
    }

    @Test
    public void pickUpsTriggersAndTheExitThatWantsAnItem() throws Exception {
        toMenu(false);
        set("Resources", "vibrateOn", true);
        startLevel(1);
        // the start lies in a once-trigger: it runs and is gone
        waitFor("once", () -> sprite(61) == null);
        // This exit needs an item, so ten frames on it must leave the game in play state 12.
        teleport(26, 12);
        frames(10);
        assertEquals(12, state());
        teleport(5, 13);
        waitFor("money", () -> prop(player(), 6) == 25);
        set(player(), "timeLeft", 30);
        teleport(15, 13);
        waitFor("first aid", () -> num(player(), "timeLeft") == 60);
        // the repeating trigger at (24..26, 10..13) shows its hint on each entry
        set("Resources", "overlayImage", null);
        teleport(25, 11);
        waitFor("hint", () -> get("Resources", "overlayImage") != null);
        frames(1);
        set("Resources", "overlayImage", null);
        frames(3);
        assertNull(get("Resources", "overlayImage"));
        // Stepping out to column 22 and back in counts as a new entry.
        teleport(22, 11);
        frames(2);
        teleport(25, 11);
        waitFor("hint again", () -> get("Resources", "overlayImage") != null);
        teleport(26, 2);
        waitFor("item", () -> prop(player(), 5) == 1);
        // the noise trap brings the guard
        teleport(25, 7);
        waitFor("noise", () -> sprite(72) == null && prop(sprite(20), 5) >= 2);
        // With the item held, the same exit now completes the level.
        teleport(26, 12);
        waitState(13);
    }

    @Test
    public void anAlarmSensorRaisesTheAlarmUntilOverdriveButNotOnceSwitchedOff() throws Exception {
        toMenu(false);
        startLevel(2);
        // (8, 15) lies in the sensor box at (7, 15), four cells by two.
        teleport(8, 15);
        waitFor("alarm", () -> (flags(sprite(40)) & 0x1000) != 0);
        waitFor("overdrive", () -> (Boolean) get("Resources", "overdrive") && !(Boolean) get("Resources", "alarm"));
        // the level afresh, the switch first
        press(SOFT_RIGHT, UP, UP, FIRE, SOFT_RIGHT);
        waitMenu();
        startLevel(2);
        // (1, 17) is the switch trigger, whose scripts turn the sensor off.
        teleport(1, 17);
        waitFor("switched off", () -> (flags(sprite(40)) & 0x1) != 0);
        teleport(8, 15);
        // Standing in the sensor box again must now raise no alarm.
        frames(10);
        assertEquals(false, get("Resources", "alarm"));
        assertEquals(0, flags(sprite(40)) & 0x1000);
    }

    @Test
    public void theExitCompletesTheLevelKeepsTheBestTimeAndContinueResumesThere() throws Exception {
        toMenu(false);
        // as a new player: one level reached
        ((int[]) get("Resources", "progress"))[0] = 1;
        newGame();
        // The first level's exit needs no item, so reaching it ends the level.
        teleport(25, 12);
        waitState(13);
        // The time just taken must become the stored record, and it must still be there after
        // returning to the menu.
        final int time = ((int[]) get("Resources", "levelStats"))[0];
        assertEquals(time, ((int[]) get("Resources", "recordSlots"))[0]);
        waitFor("level 2", () -> state() == 12 && num("Resources", "levelIndex") == 1);
        toMenu(false);
        assertEquals(time, ((int[]) get("Resources", "recordSlots"))[0]);
        // two levels reached: the level choice offers both
        assertEquals(2, ((int[]) get("Resources", "progress"))[0]);
        assertEquals(1, ((int[]) get("Resources", "progress"))[2]);
        // Continue starts at the furthest level reached, here index 1.
        press(UP, FIRE);
        waitFor("continued", () -> state() == 12 && num("Resources", "levelIndex") == 1);
    }

    @Test
    public void afterTheLastLevelComeTheEndingAndTheCredits() throws Exception {
        toMenu(false);
        ((int[]) get("Resources", "progress"))[2] = 6;
        press(UP, FIRE);
        waitFor("level 7", () -> state() == 12 && num("Resources", "levelIndex") == 6);
        ((int[]) get(player(), "props"))[5] = 3;
        teleport(6, 2);
        waitState(19);
        waitState(20);
    }

    @Test
    public void aChasingGuardDrainsTheHeroThenRetryStartsAtTheCheckpointOrQuit() throws Exception {
        toMenu(false);
        startLevel(5);
        final Object[] palettes = tilesetPalettes();
        // (25, 12) lies in the trigger whose script sets the checkpoint at (208, 100) with no
        // items.
        teleport(25, 12);
        waitFor("checkpoint", () -> get("Resources", "scriptArgs") != null);
        // Sixteen pixels to the right of guard 21 (16 << 8 in fixed point), where it catches the
        // hero.
        final Object guard = sprite(21);
        set(player(), "posX", num(guard, "posX") + (16 << 8));
        set(player(), "posY", num(guard, "posY"));
        waitFor("drained", () -> num(player(), "timeLeft") < 60);
        waitState(23);
        press(SOFT_RIGHT);
        waitFor("retry", () -> state() == 12 && player() != null && num(player(), "timeLeft") == 60);
        // The retry places the hero at the checkpoint: x 208 and y 100, the centre of row 12.
        assertEquals(208, x());
        assertEquals(100, num(player(), "posY") >> 8);
        // the retry's built-in 1003 resets the tilesets to palette 0: the layers must already use it
        assertArrayEquals(palettes, tilesetPalettes());
        // the pit at (7, 7) ends it again; quit this time
        teleport(7, 7);
        waitState(23);
        press(SOFT_LEFT);
        waitMenu();
    }

    @Test
    public void aTakedownNeedsAFullChargeAndKnocksOutTheGuardInReach() throws Exception {
        toMenu(false);
        newGame();
        // Prop 7 is the charge; the takedown is tried only after it reaches 120.
        waitFor("charge", () -> prop(player(), 7) == 120);
        final Object guard = sprite(20);
        set(player(), "posX", num(guard, "posX"));
        set(player(), "posY", num(guard, "posY"));
        // The guard's column lies on the second screen, so the view must flip before the takedown.
        waitFor("guard in view", () -> view("viewX") == 112);
        frames(2);
        press(FIRE);
        waitFor("down", () -> (flags(guard) & 0x1) != 0);
        assertEquals(0, flags(player()) & 0x200);
        // The takedown spends charge, so a second press at once must not set 0x200 again.
        assertTrue(prop(player(), 7) < 120);
        press(FIRE);
        assertEquals(0, flags(player()) & 0x200);
    }

    @Test
    public void alertStatesFollowTheChaseRegisterAndRunOutAndAHiddenHeroIsNotSeen() throws Exception {
        toMenu(false);
        startLevel(1);
        final Object guard = sprite(20);
        // a hiding place three cells from the guard's column
        teleport(17, 4);
        // Row 4's centre is pixel 36; the guard must come within 8 pixels of it while the hero is
        // still hidden.
        waitFor("guard near", () -> Math.abs((num(guard, "posY") >> 8) - 36) < 8 && (flags(player()) & 0x8) != 0);
        frames(5);
        assertEquals(0, prop(guard, 5));
        // Setting prop 1 to 4 raises a calm guard to state 2.
        call(guard, "setProp", 1, 4);
        assertEquals(2, prop(guard, 5));
        waitFor("calm", () -> prop(guard, 5) == 0);
        // After calming down, the guard returns to its default action.
        assertEquals(num(guard, "defaultAction"), num(guard, "action"));
        // With prop 12 at 503, as in the overdrive chase, the same call raises the guard to state
        // 3.
        call(guard, "setProp", 12, 503);
        call(guard, "setProp", 1, 4);
        assertEquals(3, prop(guard, 5));
        waitFor("calm", () -> prop(guard, 5) == 0 && prop(guard, 12) == 0);
        // a chasing guard keeps its state
        ((int[]) get(guard, "props"))[5] = 4;
        call(guard, "setProp", 1, 4);
        assertEquals(4, prop(guard, 5));
        waitFor("calm", () -> prop(guard, 5) == 0);
    }
}
