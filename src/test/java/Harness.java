import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test JVM, as its Headless start does, and drives it
 * the way a player does: key presses on the canvas, then waiting for the state the game reaches.
 * Game classes live in the MIDlet's own class loader, so their statics are read by reflection.
 */
public abstract class Harness {
    /**
     * Key codes handed to keyPressed; digit keys are passed as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    // The running MIDlet and its canvas, kept from the start: after the game destroys itself the
    // emulator's launcher is the current MIDlet and screen, so neither is looked up again.
    private static MIDlet started;
    private static Object canvas;

    /** Starts the MIDlet afresh (new class loader, fresh statics); records stay in memory. */
    public static void restart() throws Exception {
        // The MIDlet running before is kept so the wait can tell the new one from it.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (started == null) {
            Headless.main(new String[] {"cMIDlet", "--propertiesjad", System.getProperty("game.jad", "target/game.jad")});
        } else {
            // Later starts go through the emulator's private instance, reached by reflection.
            final Method instance = Common.class.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            ((Common) instance.invoke(null)).initMIDlet(true);
        }
        // Both must hold: a new MIDlet and the Resources canvas on its display.
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before && shown() != null);
        started = MIDletBridge.getCurrentMIDlet();
        canvas = shown();
    }

    private static Object shown() {
        try {
            final Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            // Compared by name, since Resources loads in the MIDlet's class loader and is not the
            // test's class of that name.
            return current != null && current.getClass().getName().equals("Resources") ? current : null;
        } catch (RuntimeException e) {
            // During a switch the display may not be reachable; null keeps the caller polling.
            return null;
        }
    }

    public static Object canvas() {
        return canvas;
    }

    public static Class<?> game(String name) throws Exception {
        // Loads and initializes the class in the MIDlet's loader, so its statics are the running
        // game's.
        return Class.forName(name, true, started.getClass().getClassLoader());
    }

    private static Field field(Object target, String name) throws Exception {
        final Class<?> c = target instanceof String ? game((String) target) : target.getClass();
        // getDeclaredField looks only at the class itself, not at superclasses.
        final Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of a game object, or a static of the game class named by a String target. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        final Class<?> c = target instanceof String ? game((String) target) : target.getClass();
        // The first method with that name and argument count wins; invoke unboxes boxed arguments.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static int state() throws Exception {
        return num("Resources", "state");
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 30 seconds, then fails the test.
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    public static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
    }

    /** Waits until the game loop has run n more frames. */
    public static void frames(int n) throws Exception {
        final int[] seen = {num("Resources", "frameTick")};
        final int[] left = {n};
        waitFor(n + " frames", () -> {
            final int tick = num("Resources", "frameTick");
            // Counts changes, not steps: ticks passing between two polls count once, so it waits
            // at least n frames.
            if (tick != seen[0]) {
                seen[0] = tick;
                --left[0];
            }
            return left[0] <= 0;
        });
    }

    private static int mask(int code) throws Exception {
        return (Integer) call(canvas(), "keyToMask", code);
    }

    /** Calls a handler of the canvas on the emulator's event thread, between two frames, as the device does. */
    public static void deliver(String handler, Object... args) throws Exception {
        final FutureTask<Object> task = new FutureTask<>(() -> call(canvas, handler, args));
        // On the event thread a handler never runs in the middle of a frame; get rethrows a
        // handler's exception.
        Display.getDisplay(started).callSerially(task);
        task.get(30, TimeUnit.SECONDS);
    }

    /** Holds a key down until a frame has seen it (or a screen that takes it has cleared it). */
    public static void hold(int code) throws Exception {
        deliver("keyPressed", code);
        // Done when a frame has copied the key into prevKeys, or heldKeys no longer holds it.
        waitFor("key " + code + " seen", () -> ((num("Resources", "prevKeys") | ~num("Resources", "heldKeys")) & mask(code)) != 0);
    }

    public static void release(int code) throws Exception {
        deliver("keyReleased", code);
        waitFor("key " + code + " released", () -> (num("Resources", "prevKeys") & mask(code)) == 0);
    }

    /** Holds the key that ends the game until the emulator has destroyed the MIDlet. */
    public static void exitWith(int code) throws Exception {
        hold(code);
        // started still names the old MIDlet, so its change marks the end.
        waitFor("destroyed", () -> MIDletBridge.getCurrentMIDlet() != started);
    }

    /** One press as a player gives it: down for one frame, then up. */
    public static void press(int... codes) throws Exception {
        for (int code : codes) {
            hold(code);
            release(code);
        }
    }

    /** Starts the game and answers the sound question, reaching the main menu. */
    public static void toMenu(boolean sound) throws Exception {
        restart();
        waitState(25);
        // The right soft key answers yes to sound.
        press(sound ? SOFT_RIGHT : SOFT_LEFT);
        waitState(10);
        waitFor("logo shown", () -> num("Resources", "frameTick") > 31);
        press(FIRE);
        waitMenu();
    }

    public static void waitMenu() throws Exception {
        waitFor("main menu", () -> state() == 11 && get("Resources", "overlayImage") != null);
    }

    /** From the main menu: unlocks every level (1-9-3-7-1), then plays level n (0-based) from Select level. */
    public static void startLevel(int n) throws Exception {
        // The leading 0 clears any half-entered code before 1-9-3-7-1.
        press('0', '1', '9', '3', '7', '1', FIRE, DOWN, FIRE);
        for (int i = 0; i < n; ++i) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("level " + n, () -> state() == 12 && num("Resources", "levelIndex") == n && player() != null);
    }

    /** Puts the player on the centre of cell (x, y). */
    public static void teleport(int x, int y) throws Exception {
        final Object hero = player();
        set(hero, "posX", (x * 8 + 4) << 8);
        set(hero, "posY", (y * 8 + 4) << 8);
    }

    public static Object sprite(int id) throws Exception {
        return call("Resources", "findSpriteById", id);
    }

    public static int prop(Object sprite, int n) throws Exception {
        return ((int[]) get(sprite, "props"))[n];
    }

    public static int cellX(Object sprite) throws Exception {
        return (num(sprite, "posX") >> 8) / 8;
    }

    /** From the main menu: Play, New game, then waits for play on level 1. */
    public static void newGame() throws Exception {
        press(FIRE, FIRE);
        waitFor("play", () -> state() == 12 && get("Resources", "player") != null);
    }

    public static Object player() throws Exception {
        return get("Resources", "player");
    }
}
